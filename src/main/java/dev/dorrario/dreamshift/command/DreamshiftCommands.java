/*
 * Builds the /dreamshift command tree with Brigadier and sends each literal to a static handler.
 * Each handler reads the command source, checks its preconditions, calls into the slip, slippage,
 * Complex memory, scene, fractured-tool or session managers, and reports back with plain text or
 * translation keys. init hooks register into Architectury's command registration event, and
 * register then assembles the tree. withOptionalDreamspaceWorld gives several commands a validated
 * world argument, and familiarCommands builds the familiar subtree. Handlers share small helpers:
 * requirePlayer gates player-only work, and getTargetFace raycasts for a block face. The int each
 * handler returns becomes the command result, with 0 meaning failure.
 */
package dev.dorrario.dreamshift.command;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.properties.Property;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.architectury.event.events.common.CommandRegistrationEvent;
import dev.architectury.platform.Platform;
import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.compat.portal.DreamshiftPortalCompat;
import dev.dorrario.dreamshift.compat.portal.PortalCompatManager;
import dev.dorrario.dreamshift.complex.ComplexHeatmapStorage;
import dev.dorrario.dreamshift.complex.ComplexProfileStorage;
import dev.dorrario.dreamshift.complex.MemoryFidelity;
import dev.dorrario.dreamshift.complex.MemoryHeatmap;
import dev.dorrario.dreamshift.complex.PlayerBehavioralProfile;
import dev.dorrario.dreamshift.complex.RememberedRegion;
import dev.dorrario.dreamshift.complex.reconstruction.FamiliarGenerationRequest;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.dreamspace.DreamspaceSpecialItems;
import dev.dorrario.dreamshift.dreamspace.JourneyAngelicStationFlow;
import dev.dorrario.dreamshift.entity.StillLifeEntity;
import dev.dorrario.dreamshift.fracturedtool.FracturedToolManager;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;
import dev.dorrario.dreamshift.registry.ModEntityTypes;
import dev.dorrario.dreamshift.scene.DreamspaceScene;
import dev.dorrario.dreamshift.scene.DreamspaceSceneManager;
import dev.dorrario.dreamshift.scene.DreamspaceScenePlacer;
import dev.dorrario.dreamshift.slip.DreamshiftPhasingState;
import dev.dorrario.dreamshift.slip.RealitySlipManager;
import dev.dorrario.dreamshift.slip.SlipReason;
import dev.dorrario.dreamshift.slip.SlipTransitionManager;
import dev.dorrario.dreamshift.slip.trigger.FallSlipTrigger;
import dev.dorrario.dreamshift.slip.trigger.RandomSlipTrigger;
import dev.dorrario.dreamshift.slippage.FamiliarityTracker;
import dev.dorrario.dreamshift.slippage.SlippageCandidateScanner;
import dev.dorrario.dreamshift.slippage.SlippageClientCapabilities;
import dev.dorrario.dreamshift.slippage.SlippageFace;
import dev.dorrario.dreamshift.slippage.SlippageManager;
import dev.dorrario.dreamshift.slippage.SlippageState;
import dev.dorrario.dreamshift.slippage.SlippageType;
import dev.dorrario.dreamshift.world.DreamspaceRegistry;
import dev.dorrario.dreamshift.world.DreamspaceSessionManager;
import dev.dorrario.dreamshift.world.DreamspaceWorldManager;
import dev.dorrario.dreamshift.world.FamiliarBackroomsGenerator;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BiFunction;

import net.minecraft.class_1533;
import net.minecraft.class_1799;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2186;
import net.minecraft.class_2232;
import net.minecraft.class_2262;
import net.minecraft.class_2277;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2378;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_5321;
import net.minecraft.class_5363;
import net.minecraft.class_5915;
import net.minecraft.class_7924;

public final class DreamshiftCommands {
    /**
     * Target world id for every familiar command. The slip path passes it to startSlip, and the
     * slippage path passes it to executeSlippageCreate as the world of the new face.
     */
    private static final class_2960 FAMILIAR_BACKROOMS_ID = Dreamshift.id("familiar_backrooms");
    /**
     * The class holds only static members, so it is never instantiated.
     */
    private DreamshiftCommands() {
    }
    /**
     * Registers the tree each time Architectury fires its command registration event. The build
     * context and selection values that the event supplies are ignored.
     */
    public static void init() {
        CommandRegistrationEvent.EVENT.register((dispatcher, buildContext, selection) -> register(dispatcher));
    }
    /**
     * Builds a single root literal, dreamshift, whose bare form prints help to any source. Almost
     * every branch carries a requires check passing 2 to the source. The requires on debug covers
     * all of its children, and familiarCommands adds its own check. The dialogue angelic branch
     * has no requires, so any source may send a choice. Several debug handlers also check
     * isDebugCommandsEnabled when they run, so passing requires is not enough for them.
     */
    private static void register(CommandDispatcher<class_2168> dispatcher) {
        // slip, slippage create, scheduleSlip and slipnow each get a form without a world. Through
        // withOptionalDreamspaceWorld they also get a world form, whose method reference binds to
        // the two-argument overload. The force-state suggestions offer five states, but any
        // SlippageState name is parsed. stilllife spawn has three depths. With only skinPlayer it
        // uses method_9222 of the source as the position and a seed from the level's random
        // source. Adding pos replaces the position, and adding corruptionSeed also fixes the seed
        // so a result can be repeated.
        dispatcher.register(class_2170.method_9247("dreamshift")
                .executes(context -> executeRoot(context.getSource()))
                .then(class_2170.method_9247("debug")
                        .requires(src -> src.method_9259(2))
                        .then(class_2170.method_9247("phase-status")
                                .executes(context -> executePhaseStatus(context.getSource())))
                        .then(class_2170.method_9247("give")
                                .then(class_2170.method_9247("industrial_rebirth")
                                        .executes(context -> executeDebugGiveIndustrialRebirth(context.getSource())))
                                .then(class_2170.method_9247("stale_light")
                                        .executes(context -> executeDebugGiveStaleLight(context.getSource()))))
                        .then(class_2170.method_9247("itemframes")
                                .executes(context -> executeDebugItemFrames(context.getSource())))
                        .then(class_2170.method_9247("session-status")
                                .executes(context -> executeSessionStatus(context.getSource())))
                        .executes(context -> executeDebug(context.getSource())))
                .then(withOptionalDreamspaceWorld(class_2170.method_9247("slip")
                                .requires(src -> src.method_9259(2))
                                .executes(context -> executeSlip(context.getSource())),
                        DreamshiftCommands::executeSlip))
                .then(class_2170.method_9247("slippage")
                        .requires(src -> src.method_9259(2))
                        .then(class_2170.method_9247("list")
                                .executes(context -> executeSlippageList(context.getSource())))
                        .then(withOptionalDreamspaceWorld(class_2170.method_9247("create")
                                        .executes(context -> executeSlippageCreate(context.getSource())),
                                DreamshiftCommands::executeSlippageCreate))
                        .then(class_2170.method_9247("remove")
                                .executes(context -> executeSlippageRemove(context.getSource())))
                        .then(class_2170.method_9247("force-state")
                                .then(class_2170.method_9244("state", StringArgumentType.word())
                                        .suggests((context, builder) -> class_2172.method_9265(List.of(
                                                SlippageState.DORMANT_PIXEL.name(),
                                                SlippageState.WATCHED_SLIT.name(),
                                                SlippageState.BREACHING.name(),
                                                SlippageState.PORTAL_OPEN.name(),
                                                SlippageState.DISABLED.name()
                                        ), builder))
                                        .executes(context -> executeSlippageForceState(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "state")
                                        ))))
                        .then(class_2170.method_9247("validate")
                                .executes(context -> executeSlippageValidate(context.getSource())))
                        .then(class_2170.method_9247("familiar")
                                .executes(context -> executeSlippageFamiliar(context.getSource())))
                        .then(class_2170.method_9247("portal-status")
                                .executes(context -> executeSlippagePortalStatus(context.getSource())))
                        .then(class_2170.method_9247("render-status")
                                .executes(context -> executeSlippageRenderStatus(context.getSource()))))
                .then(withOptionalDreamspaceWorld(class_2170.method_9247("scheduleSlip")
                                .requires(src -> src.method_9259(2))
                                .executes(context -> executeScheduleSlip(context.getSource())),
                        DreamshiftCommands::executeScheduleSlip))
                .then(withOptionalDreamspaceWorld(class_2170.method_9247("slipnow")
                                .requires(src -> src.method_9259(2))
                                .executes(context -> executeSlipNow(context.getSource())),
                        DreamshiftCommands::executeSlipNow))
                .then(class_2170.method_9247("cancelshift")
                        .requires(src -> src.method_9259(2))
                        .executes(context -> executeCancelShift(context.getSource())))
                .then(class_2170.method_9247("dimensioncheck")
                        .requires(src -> src.method_9259(2))
                        .executes(context -> executeDimensionCheck(context.getSource())))
                .then(class_2170.method_9247("scene")
                        .requires(src -> src.method_9259(2))
                        .then(class_2170.method_9247("list")
                                .executes(context -> executeSceneList(context.getSource())))
                        .then(class_2170.method_9247("info")
                                .then(class_2170.method_9244("id", class_2232.method_9441())
                                        .executes(context -> executeSceneInfo(context.getSource(), class_2232.method_9443(context, "id")))))
                        .then(class_2170.method_9247("enter")
                                .then(class_2170.method_9244("id", class_2232.method_9441())
                                        .executes(context -> executeSceneEnter(context.getSource(), class_2232.method_9443(context, "id")))))
                        .then(class_2170.method_9247("place")
                                .then(class_2170.method_9244("id", class_2232.method_9441())
                                        .executes(context -> executeScenePlace(context.getSource(), class_2232.method_9443(context, "id"))))))
                .then(class_2170.method_9247("return")
                        .requires(src -> src.method_9259(2))
                        .executes(context -> executeReturn(context.getSource())))
                .then(class_2170.method_9247("reloadconfig")
                        .requires(src -> src.method_9259(2))
                        .executes(context -> executeReloadConfig(context.getSource())))
                .then(class_2170.method_9247("stilllife")
                        .requires(src -> src.method_9259(2))
                        .then(class_2170.method_9247("spawn")
                                .then(class_2170.method_9244("skinPlayer", class_2186.method_9305())
                                        .executes(context -> executeStillLifeSpawn(
                                                context,
                                                context.getSource().method_9222(),
                                                context.getSource().method_9225().method_8409().method_43055()))
                                        .then(class_2170.method_9244("pos", class_2277.method_9737())
                                                .executes(context -> executeStillLifeSpawn(
                                                        context,
                                                        class_2277.method_9736(context, "pos"),
                                                        context.getSource().method_9225().method_8409().method_43055()))
                                                .then(class_2170.method_9244(
                                                        "corruptionSeed",
                                                        LongArgumentType.longArg()
                                                ).executes(context -> executeStillLifeSpawn(
                                                        context,
                                                        class_2277.method_9736(context, "pos"),
                                                        LongArgumentType.getLong(context, "corruptionSeed"))))))))
                .then(class_2170.method_9247("complex")
                        .requires(src -> src.method_9259(2))
                        .then(class_2170.method_9247("profile")
                                .executes(context -> executeComplexProfile(
                                        context.getSource(),
                                        requirePlayer(context.getSource())))
                                .then(class_2170.method_9244("player", class_2186.method_9305())
                                        .executes(context -> executeComplexProfile(
                                                context.getSource(),
                                                class_2186.method_9315(context, "player")))))
                        .then(class_2170.method_9247("fidelity")
                                .executes(context -> executeComplexFidelity(
                                        context.getSource(),
                                        requirePlayer(context.getSource())))
                                .then(class_2170.method_9244("player", class_2186.method_9305())
                                        .executes(context -> executeComplexFidelity(
                                                context.getSource(),
                                                class_2186.method_9315(context, "player")))))
                        .then(class_2170.method_9247("heatmap")
                                .executes(context -> executeComplexHeatmap(
                                        context.getSource()))))
                .then(familiarCommands())
                .then(class_2170.method_9247("dialogue")
                        .then(class_2170.method_9247("angelic")
                                .then(class_2170.method_9244("choice", StringArgumentType.word())
                                        .executes(context -> executeAngelicDialogueChoice(context)))))
                .then(class_2170.method_9247("fracturedtool")
                        .requires(src -> src.method_9259(2))
                        .then(class_2170.method_9247("nearest")
                                .then(class_2170.method_9244("dreamspace", StringArgumentType.greedyString())
                                        .suggests((context, builder) -> {
                                            // Suggestions come from the dreamspace world ids that
                                            // DreamspaceWorldManager.getWorldIds returns.
                                            // dreamspace is a greedy string, so it takes the rest
                                            // of the input and must stay the last argument on this
                                            // branch.
                                            Iterable<class_2960> dreamspaces = DreamspaceWorldManager.getWorldIds(context.getSource().method_9211());
                                            for (class_2960 worldId : dreamspaces) {
                                                // Ids in the dreamshift namespace are offered as the
                                                // bare path, and others as the full id. For example,
                                                // dreamshift:abc is suggested as abc, while
                                                // other:abc stays other:abc.
                                                // FracturedToolManager.resolveDreamspaceId turns the
                                                // typed text back into an id when the command runs.
                                                String suggestion = "dreamshift".equals(worldId.method_12836()) ? worldId.method_12832() : worldId.toString();
                                                builder.suggest(suggestion);
                                            }
                                            // buildFuture completes the request with whatever the
                                            // loop added. An empty id list yields no suggestions.
                                            return builder.buildFuture();
                                        })
                                        .executes(DreamshiftCommands::executeFracturedToolNearest)))
                        .then(class_2170.method_9244("pos", class_2262.method_9698())
                                .then(class_2170.method_9244("dreamspace", StringArgumentType.greedyString())
                                        .suggests((context, builder) -> {
                                            // Same suggestion logic as the nearest branch. Here
                                            // the pos argument in front selects
                                            // executeFracturedToolAt, so the event is created at
                                            // the given block instead of being searched for around
                                            // a player.
                                            Iterable<class_2960> dreamspaces = DreamspaceWorldManager.getWorldIds(context.getSource().method_9211());
                                            for (class_2960 worldId : dreamspaces) {
                                                String suggestion = "dreamshift".equals(worldId.method_12836()) ? worldId.method_12832() : worldId.toString();
                                                builder.suggest(suggestion);
                                            }
                                            return builder.buildFuture();
                                        })
                                        .executes(DreamshiftCommands::executeFracturedToolAt)))));
    }

    /**
     * Builds the familiar subtree. The bare literal runs a complex request through a slip.
     * complex, legacy_chunk and random share one pattern from familiarModeCommand. region takes a
     * regionId word and follows the same three forms: default, slip and slippage. Each run builds
     * a new region request from the typed id.
     */
    private static LiteralArgumentBuilder<class_2168> familiarCommands() {
        LiteralArgumentBuilder<class_2168> root = class_2170.method_9247("familiar")
                .requires(source -> source.method_9259(2))
                .executes(context -> executeFamiliar(
                        context.getSource(), FamiliarGenerationRequest.complex(), FamiliarPath.SLIP));
        root.then(familiarModeCommand("complex", FamiliarGenerationRequest.complex()));
        root.then(familiarModeCommand("legacy_chunk", FamiliarGenerationRequest.legacyChunk()));
        root.then(familiarModeCommand("random", FamiliarGenerationRequest.random()));
        root.then(class_2170.method_9247("region")
                .then(class_2170.method_9244("regionId", StringArgumentType.word())
                        .suggests((context, builder) -> {
                            // Region suggestions need a player to pick the heatmap storage of that
                            // player's level, so a console source gets none. Up to 64 of the
                            // hottest regions are offered by id. The executor still accepts any
                            // word and checks it later in executeFamiliar.
                            class_3222 player = context.getSource().method_44023();
                            if (player != null) {
                                ComplexHeatmapStorage.get(player.method_51469())
                                        .getHottestRegions(64)
                                        .forEach(region -> builder.suggest(region.id()));
                            }
                            return builder.buildFuture();
                        })
                        .executes(context -> executeFamiliar(
                                context.getSource(),
                                FamiliarGenerationRequest.region(
                                        StringArgumentType.getString(context, "regionId")),
                                FamiliarPath.SLIP))
                        .then(class_2170.method_9247("slip")
                                .executes(context -> executeFamiliar(
                                        context.getSource(),
                                        FamiliarGenerationRequest.region(
                                                StringArgumentType.getString(context, "regionId")),
                                        FamiliarPath.SLIP)))
                        .then(class_2170.method_9247("slippage")
                                .executes(context -> executeFamiliar(
                                        context.getSource(),
                                        FamiliarGenerationRequest.region(
                                                StringArgumentType.getString(context, "regionId")),
                                        FamiliarPath.SLIPPAGE)))));
        return root;
    }

    /**
     * The request passed in is built once at registration, and every run of all three executors
     * reuses that same object. A bare mode literal defaults to the slip path.
     */
    private static LiteralArgumentBuilder<class_2168> familiarModeCommand(
            String name, FamiliarGenerationRequest request) {
        return class_2170.method_9247(name)
                .executes(context -> executeFamiliar(
                        context.getSource(), request, FamiliarPath.SLIP))
                .then(class_2170.method_9247("slip")
                        .executes(context -> executeFamiliar(
                                context.getSource(), request, FamiliarPath.SLIP)))
                .then(class_2170.method_9247("slippage")
                        .executes(context -> executeFamiliar(
                                context.getSource(), request, FamiliarPath.SLIPPAGE)));
    }

    /**
     * Validates the request before changing any state, in this order. The source must be a player.
     * Any mode other than LEGACY_CHUNK needs enableComplexMemory. REGION needs a remembered region
     * with that id in the player's current level, and RANDOM needs at least one remembered region
     * there. Only after all checks pass does the path choose between creating a slippage face and
     * starting a slip.
     */
    private static int executeFamiliar(class_2168 source,
                                       FamiliarGenerationRequest request,
                                       FamiliarPath path) {
        class_3222 player = requirePlayer(source);
        if (player == null) {
            return 0;
        }
        // Only LEGACY_CHUNK skips the Complex Memory switch. Complex, random and region requests
        // are all refused while it is off.
        if (request.mode() != FamiliarGenerationRequest.Mode.LEGACY_CHUNK
                && !DreamshiftConfig.get().enableComplexMemory) {
            source.method_9213(class_2561.method_43470(
                    "Complex Memory is disabled; use legacy_chunk or enable it."));
            return 0;
        }
        // Region lookups use the heatmap storage of the player's current level. A region
        // remembered in another dimension is therefore reported as unknown here.
        if (request.mode() == FamiliarGenerationRequest.Mode.REGION
                && ComplexHeatmapStorage.get(player.method_51469())
                .getRegion(request.regionId()).isEmpty()) {
            source.method_9213(class_2561.method_43470(
                    "Unknown remembered region: " + request.regionId()));
            return 0;
        }
        // getHottestRegions(1) acts as an emptiness test. An empty list means a random request has
        // nothing to choose from.
        if (request.mode() == FamiliarGenerationRequest.Mode.RANDOM
                && ComplexHeatmapStorage.get(player.method_51469())
                .getHottestRegions(1).isEmpty()) {
            source.method_9213(class_2561.method_43470(
                    "The Complex has no remembered regions in this dimension."));
            return 0;
        }
        // The slippage path hands the request to executeSlippageCreate, which ties it to the new
        // face's position instead of to the player. Its result is returned unchanged.
        if (path == FamiliarPath.SLIPPAGE) {
            return executeSlippageCreate(source, FAMILIAR_BACKROOMS_ID, request);
        }
        // The request is stored under the player's UUID before startSlip is called, so it is
        // already in place when the slip begins.
        FamiliarBackroomsGenerator.setNextRequest(player.method_5667(), request);
        boolean started = SlipTransitionManager.startSlip(
                player, SlipReason.COMMAND, FAMILIAR_BACKROOMS_ID);
        // When startSlip returns false, the stored request is removed, so none stays stored for
        // this player after a slip that never began.
        if (!started) {
            FamiliarBackroomsGenerator.clearNextRequest(player.method_5667());
            return 0;
        }
        source.method_9226(() -> class_2561.method_43470(
                "Familiar Backrooms mode: " + request.mode().serializedName()
                        + " via slip."), false);
        return 1;
    }

    /**
     * No requires check guards this path. method_9207 may throw CommandSyntaxException, which
     * leaves this method as declared. The raw choice word goes unchanged to
     * JourneyAngelicStationFlow.handleDialogueChoice, and its int becomes the command result.
     */
    private static int executeAngelicDialogueChoice(CommandContext<class_2168> context)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        class_3222 player = context.getSource().method_9207();
        String choice = StringArgumentType.getString(context, "choice");
        return JourneyAngelicStationFlow.handleDialogueChoice(player, choice);
    }

    /**
     * Profiles come from server-wide storage keyed by UUID, while heatmaps are stored per level. A
     * null player means requirePlayer has already sent its message. With a profile, the output is
     * a header with the sample count, then one line per score, each trait indented, and finally
     * the preferred tool and weapon.
     */
    private static int executeComplexProfile(class_2168 source, class_3222 player) {
        if (player == null) {
            return 0;
        }
        PlayerBehavioralProfile profile = ComplexProfileStorage
                .get(source.method_9211())
                .find(player.method_5667())
                .orElse(null);
        if (profile == null) {
            source.method_9213(class_2561.method_43470(
                    "The Complex has no memory of "
                            + player.method_7334().getName() + "."));
            return 0;
        }
        source.method_9226(() -> class_2561.method_43470(
                "Complex profile — " + player.method_7334().getName()
                        + " (" + profile.observationSamples()
                        + " samples)"), false);
        // Each score prints as a title-cased tendency name and a percent. For example, a tendency
        // named AB_CD with score 42 prints as "- Ab_cd: 42%".
        profile.scores().forEach((tendency, score) ->
                source.method_9226(() -> class_2561.method_43470(
                        "- " + titleCase(tendency.name()) + ": "
                                + score + "%"), false));
        for (String trait : profile.traits()) {
            source.method_9226(() -> class_2561.method_43470("  " + trait), false);
        }
        source.method_9226(() -> class_2561.method_43470(
                "Preferred tool: "
                        + profile.preferredTool()
                        + "; weapon: "
                        + profile.preferredWeapon()), false);
        return 1;
    }

    /**
     * Prints fidelity and its complement as percentages with one decimal. A fidelity of 0.875
     * shows 87.5% with a current error of 12.5%. The minimum shown is a fixed literal and is not
     * derived from the player. The result is 1 only when fidelity is above zero. At zero or below,
     * the line still prints but the command counts as failed.
     */
    private static int executeComplexFidelity(class_2168 source, class_3222 player) {
        if (player == null) {
            return 0;
        }
        double fidelity = MemoryFidelity.forPlayer(
                source.method_9211(), player.method_5667());
        // Locale.ROOT keeps a dot as the decimal separator whatever the server's default locale
        // is.
        source.method_9226(() -> class_2561.method_43470(String.format(Locale.ROOT,
                "Complex fidelity — %s: %.1f%% (current error: "
                        + "%.1f%%; minimum: %.1f%%)",
                player.method_7334().getName(),
                fidelity * 100.0D, (1.0D - fidelity) * 100.0D,
                7.9999999999999964D)), false);
        return fidelity > 0.0D ? 1 : 0;
    }

    /**
     * Reports the heatmap entry for the player's current chunk and the three hottest regions of
     * the player's level. The result reflects only the current chunk: 1 when it has an entry and 0
     * otherwise, even if hot regions are listed.
     */
    private static int executeComplexHeatmap(class_2168 source) {
        class_3222 player = requirePlayer(source);
        if (player == null) {
            return 0;
        }
        ComplexHeatmapStorage storage = ComplexHeatmapStorage.get(player.method_51469());
        class_1923 chunk = player.method_31476();
        // A null entry means this chunk has no recorded memory and is reported as no remembered
        // heat. The region listing still follows.
        MemoryHeatmap memory = storage.get(chunk);
        source.method_9226(() -> class_2561.method_43470(
                "Complex heatmap — "
                        + player.method_51469().method_27983().method_29177()
                        + " chunk " + chunk.field_9181 + ", " + chunk.field_9180), false);
        if (memory == null) {
            source.method_9226(() -> class_2561.method_43470("No remembered heat."), false);
        } else {
            source.method_9226(() -> class_2561.method_43470(
                    "Heat=" + memory.heat()
                            + " visits=" + memory.visits()
                            + " presence=" + memory.presenceTicks()
                            + " modifications=" + memory.modifications()
                            + " construction=" + memory.placements()), false);
        }
        // Fewer than three regions simply print fewer lines. rank is copied into its own local
        // because the lambda can only capture effectively final values, and index changes on each
        // pass. A missing dominant player prints as none.
        List<RememberedRegion> regions = storage.getHottestRegions(3);
        for (int index = 0; index < regions.size(); index++) {
            RememberedRegion region = regions.get(index);
            int rank = index + 1;
            source.method_9226(() -> class_2561.method_43470(
                    String.format(Locale.ROOT,
                            "#%d %s chunks (%d,%d)..(%d,%d), strength %.2f, confidence %.2f, heat %d, dominant %s, contributors %d",
                            rank, region.id(),
                            region.minChunk().field_9181, region.minChunk().field_9180,
                            region.maxChunk().field_9181, region.maxChunk().field_9180,
                            region.strength(), region.confidence(), region.totalHeat(),
                            region.dominantPlayerId().map(UUID::toString).orElse("none"),
                            region.contributingPlayers().size())), false);
        }
        return memory == null ? 0 : 1;
    }

    /**
     * Lowercases with Locale.ROOT and uppercases only the first character, keeping underscores:
     * AB_CD becomes Ab_cd. An empty string would fail at charAt(0). The only caller passes enum
     * constant names, which are never empty.
     */
    private static String titleCase(String value) {
        String lower = value.toLowerCase(Locale.ROOT);
        return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }

    /**
     * Prints a status line with the version from getModVersion, a summary, and one help line per
     * key. It needs no player and no requires check, and always returns 1.
     */
    private static int executeRoot(class_2168 source) {
        source.method_9226(() -> class_2561.method_43469("command.dreamshift.status", "Dreamshift", getModVersion()), false);
        source.method_9226(() -> class_2561.method_43471("command.dreamshift.summary"), false);
        sendHelpLine(source, "command.dreamshift.help.debug");
        sendHelpLine(source, "command.dreamshift.help.phase_status");
        sendHelpLine(source, "command.dreamshift.help.slip");
        sendHelpLine(source, "command.dreamshift.help.return");
        sendHelpLine(source, "command.dreamshift.help.config");
        sendHelpLine(source, "command.dreamshift.help.slippage");
        sendHelpLine(source, "command.dreamshift.help.familiar");
        sendHelpLine(source, "command.dreamshift.help.slippage_render_status");
        sendHelpLine(source, "command.dreamshift.help.fracturedtool");
        sendHelpLine(source, "command.dreamshift.help.stilllife");
        return 1;
    }

    /**
     * Spawns a still-life copy of skinPlayer at the given position. The steps run in a fixed
     * order: position checks, entity creation, profile copy, placement and facing, a space check,
     * then adding the entity to the level. Each failure sends its own translation key and returns
     * 0 before anything is added. Details are logged only when debug logging is on.
     */
    private static int executeStillLifeSpawn(
            CommandContext<class_2168> context,
            net.minecraft.class_243 position,
            long corruptionSeed) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        class_2168 source = context.getSource();
        // skinPlayer is read here from the context, which is why all three registered executors
        // pass the whole context instead of a player.
        class_3222 skinPlayer = class_2186.method_9315(context, "skinPlayer");
        class_3218 level = source.method_9225();
        // position stays exact for placing the entity. blockPos is derived from it only for the
        // two checks whose failure reports the unloaded key.
        class_2338 blockPos = class_2338.method_49638(position);
        if (!level.method_22340(blockPos) || !level.method_8621().method_11952(blockPos)) {
            source.method_9213(class_2561.method_43471(
                    "command.dreamshift.stilllife.failure.unloaded"));
            return 0;
        }
        // The entity type's factory may return null, which is reported with the create failure
        // key.
        StillLifeEntity stillLife = ModEntityTypes.STILL_LIFE.get().method_5883(level);
        if (stillLife == null) {
            source.method_9213(class_2561.method_43471(
                    "command.dreamshift.stilllife.failure.create"));
            return 0;
        }
        // The skin model is resolved before the copy, so copyProfile receives the profile, model
        // and seed together.
        StillLifeEntity.SkinModel skinModel = resolveSkinModel(skinPlayer);
        stillLife.copyProfile(skinPlayer.method_7334(), skinModel, corruptionSeed);
        // The same yaw is applied through method_5808, field_6283 and method_5847 so these
        // rotation values agree. It is the source's rotation value plus 180, which is half a turn
        // from it.
        float yaw = source.method_9210().field_1342 + 180.0F;
        stillLife.method_5808(position.field_1352, position.field_1351, position.field_1350, yaw, 0.0F);
        stillLife.field_6283 = yaw;
        stillLife.method_5847(yaw);
        // The space check runs before the entity is added, so a blocked spot never receives an
        // entity. If adding fails afterwards, the create failure key is reused.
        if (!level.method_17892(stillLife)) {
            source.method_9213(class_2561.method_43471(
                    "command.dreamshift.stilllife.failure.collision"));
            return 0;
        }
        if (!level.method_8649(stillLife)) {
            source.method_9213(class_2561.method_43471(
                    "command.dreamshift.stilllife.failure.create"));
            return 0;
        }
        // Logging is gated on the config flag, so normal runs write only the feedback line.
        if (DreamshiftConfig.get().enableDebugLogging) {
            Dreamshift.LOGGER.info("Spawned Still Life {} copying {} ({}, seed {}) at {} in {}",
                    stillLife.method_5667(), skinPlayer.method_7334().getName(),
                    skinModel.serializedName(), corruptionSeed, position,
                    level.method_27983().method_29177());
        }
        source.method_9226(() -> class_2561.method_43469(
                "command.dreamshift.stilllife.success", skinPlayer.method_7334().getName()), true);
        return 1;
    }

    /**
     * Reads the first textures property of the profile, Base64-decodes it to UTF-8 JSON, and
     * returns SLIM only when textures.SKIN.metadata.model is the string slim. Missing objects fall
     * through the null checks. Malformed Base64 or JSON and wrong element types all surface as
     * RuntimeException. Those are caught here and logged only when debug logging is on.
     */
    private static StillLifeEntity.SkinModel resolveSkinModel(class_3222 player) {
        try {
            Property property = player.method_7334().getProperties().get("textures")
                    .stream()
                    .findFirst()
                    .orElse(null);
            // Values longer than 16,384 characters are not decoded at all and go straight to the
            // fallback below.
            if (property != null && property.getValue().length() <= 16_384) {
                String decoded = new String(Base64.getDecoder().decode(property.getValue()),
                        StandardCharsets.UTF_8);
                JsonObject root = JsonParser.parseString(decoded).getAsJsonObject();
                JsonObject textures = root.getAsJsonObject("textures");
                JsonObject skin = textures == null ? null : textures.getAsJsonObject("SKIN");
                JsonObject metadata = skin == null ? null : skin.getAsJsonObject("metadata");
                if (metadata != null && metadata.has("model")
                        && "slim".equals(metadata.get("model").getAsString())) {
                    return StillLifeEntity.SkinModel.SLIM;
                }
            }
        } catch (RuntimeException exception) {
            if (DreamshiftConfig.get().enableDebugLogging) {
                Dreamshift.LOGGER.debug("Could not decode skin model metadata for {}",
                        player.method_7334().getName(), exception);
            }
        }
        // Every path that did not return SLIM above ends here, including decoded textures without
        // slim metadata. The model then comes from the parity of the UUID hash: an odd hashCode
        // gives SLIM and an even one gives CLASSIC. The same player therefore always maps to the
        // same model.
        return (player.method_5667().hashCode() & 1) == 1
                ? StillLifeEntity.SkinModel.SLIM
                : StillLifeEntity.SkinModel.CLASSIC;
    }

    /**
     * Sends one translation key as its own feedback line. The root help list calls it once per
     * key.
     */
    private static void sendHelpLine(class_2168 source, String translationKey) {
        source.method_9226(() -> class_2561.method_43471(translationKey), false);
    }

    /**
     * Gated twice: first by the debug config switch, then by requiring a player source. All values
     * are read into locals before any line is sent. Decimals are shown to four places. The
     * thresholds line repeats the configured minimum fall distance and phase duration, so they can
     * be compared with the fall distance and tick count printed above.
     */
    private static int executePhaseStatus(class_2168 source) {
        DreamshiftConfig config = DreamshiftConfig.get();
        if (!config.isDebugCommandsEnabled()) {
            source.method_9213(class_2561.method_43471("command.dreamshift.debug.disabled"));
            return 0;
        }
        if (!(source.method_9228() instanceof class_3222 player)) {
            source.method_9213(class_2561.method_43471("command.dreamshift.debug.players_only"));
            return 0;
        }
        boolean shifting = SlipTransitionManager.isShifting(player);
        boolean expectsClient = SlipTransitionManager.expectsClientPhasingSync(player);
        boolean blockBypass = DreamshiftPhasingState.shouldBypassBlockCollisions(player);
        boolean transferReady = SlipTransitionManager.wouldTransferNow(player);
        int ticks = SlipTransitionManager.getPhaseTicksElapsed(player);
        double startY = SlipTransitionManager.getPhaseStartY(player);
        double currentY = player.method_23318();
        double fallDistance = SlipTransitionManager.getPhaseFallDistance(player);
        source.method_9226(() -> class_2561.method_43471("command.dreamshift.debug.phase_status.header"), false);
        source.method_9226(() -> class_2561.method_43469("command.dreamshift.debug.phase_status.shifting", shifting), false);
        source.method_9226(() -> class_2561.method_43469("command.dreamshift.debug.phase_status.expects_client", expectsClient), false);
        source.method_9226(() -> class_2561.method_43469("command.dreamshift.debug.phase_status.block_collision_bypass", blockBypass), false);
        source.method_9226(() -> class_2561.method_43469("command.dreamshift.debug.phase_status.transfer_ready", transferReady), false);
        source.method_9226(() -> class_2561.method_43469("command.dreamshift.debug.phase_status.ticks", ticks), false);
        source.method_9226(() -> class_2561.method_43469("command.dreamshift.debug.phase_status.current_y", String.format("%.4f", currentY)), false);
        source.method_9226(() -> class_2561.method_43469("command.dreamshift.debug.phase_status.start_y", String.format("%.4f", startY)), false);
        source.method_9226(() -> class_2561.method_43469("command.dreamshift.debug.phase_status.fall_distance", String.format("%.4f", fallDistance)), false);
        source.method_9226(() -> class_2561.method_43469("command.dreamshift.debug.phase_status.transfer_thresholds", config.slipMinimumFallDistance, config.slipPhaseDurationTicks), false);
        source.method_9226(() -> class_2561.method_43469("command.dreamshift.debug.phase_status.packet_id", DreamshiftNetwork.PHASING_SYNC), false);
        // A null slip reason prints as none rather than failing on name().
        SlipReason slipReason = SlipTransitionManager.getSlipReason(player);
        source.method_9226(() -> class_2561.method_43469("command.dreamshift.debug.phase_status.slip_reason", slipReason == null ? "none" : slipReason.name()), false);
        return 1;
    }

    /**
     * Prints slip-related state for the calling player: dimension and whether config allows it,
     * block position, dreamspace membership, and stored return position. It also shows the config
     * switches, the fall-slip cooldown, whether fall and random triggers would fire now, shifting
     * status and phase values. Requires debug commands enabled and a player source.
     */
    private static int executeDebug(class_2168 source) {
        DreamshiftConfig config = DreamshiftConfig.get();
        if (!config.isDebugCommandsEnabled()) {
            source.method_9213(class_2561.method_43471("command.dreamshift.debug.disabled"));
            return 0;
        }
        if (source.method_9228() instanceof class_3222 player) {
            class_2338 position = player.method_24515();
            var dimensionId = player.method_51469().method_27983().method_29177();
            // Permission to slip is checked against the config using the id of the player's
            // current level.
            boolean isDimensionAllowed = config.isDimensionAllowed(dimensionId);
            boolean isInDreamspace = RealitySlipManager.isInDreamspace(player);
            boolean hasStoredReturnPosition = RealitySlipManager.hasStoredReturnPosition(player);
            int slipCooldownTicks = FallSlipTrigger.getCooldownTicks(player);
            boolean wouldFallSlipTrigger = FallSlipTrigger.wouldTrigger(player);
            boolean wouldRandomSlipTrigger = RandomSlipTrigger.wouldTrigger(player);
            boolean isShifting = SlipTransitionManager.isShifting(player);
            SlipReason slipReason = SlipTransitionManager.getSlipReason(player);
            source.method_9226(() -> class_2561.method_43471("command.dreamshift.debug.header"), false);
            source.method_9226(() -> class_2561.method_43469("command.dreamshift.debug.dimension", dimensionId), false);
            source.method_9226(() -> class_2561.method_43469("command.dreamshift.debug.position", position.method_10263(), position.method_10264(), position.method_10260()), false);
            source.method_9226(() -> class_2561.method_43469("command.dreamshift.debug.dimension_allowed", isDimensionAllowed), false);
            source.method_9226(() -> class_2561.method_43469("command.dreamshift.debug.in_dreamspace", isInDreamspace), false);
            source.method_9226(() -> class_2561.method_43469("command.dreamshift.debug.has_return_position", hasStoredReturnPosition), false);
            source.method_9226(() -> class_2561.method_43469("command.dreamshift.debug.reality_slips_enabled", config.enableRealitySlips), false);
            source.method_9226(() -> class_2561.method_43469("command.dreamshift.debug.slip_chance_multiplier", config.slipChanceMultiplier), false);
            source.method_9226(() -> class_2561.method_43469("command.dreamshift.debug.slip_cooldown_ticks", slipCooldownTicks), false);
            source.method_9226(() -> class_2561.method_43469("command.dreamshift.debug.fall_slip_allowed", wouldFallSlipTrigger), false);
            source.method_9226(() -> class_2561.method_43469("command.dreamshift.debug.random_slip_allowed", wouldRandomSlipTrigger), false);
            source.method_9226(() -> class_2561.method_43469("command.dreamshift.debug.is_shifting", isShifting), false);
            source.method_9226(() -> class_2561.method_43469("command.dreamshift.debug.phase_ticks_elapsed", SlipTransitionManager.getPhaseTicksElapsed(player)), false);
            source.method_9226(() -> class_2561.method_43469("command.dreamshift.debug.phase_start_y", SlipTransitionManager.getPhaseStartY(player)), false);
            source.method_9226(() -> class_2561.method_43469("command.dreamshift.debug.phase_fall_distance", SlipTransitionManager.getPhaseFallDistance(player)), false);
            source.method_9226(() -> class_2561.method_43469("command.dreamshift.debug.collision_bypass_active", SlipTransitionManager.isCollisionBypassActive(player)), false);
            source.method_9226(() -> class_2561.method_43469("command.dreamshift.debug.slip_reason", slipReason == null ? "none" : slipReason.name()), false);
            return 1;
        }
        source.method_9213(class_2561.method_43471("command.dreamshift.debug.players_only"));
        return 0;
    }

    /**
     * Starts a slip without a world id, leaving the destination to SlipTransitionManager. The
     * boolean result maps to 1 or 0.
     */
    private static int executeSlip(class_2168 source) {
        if (source.method_9228() instanceof class_3222 player) {
            return SlipTransitionManager.startSlip(player, SlipReason.COMMAND) ? 1 : 0;
        }
        source.method_9213(class_2561.method_43471("command.dreamshift.debug.players_only"));
        return 0;
    }

    /**
     * Reached only through withOptionalDreamspaceWorld, which has already confirmed that worldId
     * names a known dreamspace.
     */
    private static int executeSlip(class_2168 source, class_2960 worldId) {
        if (source.method_9228() instanceof class_3222 player) {
            return SlipTransitionManager.startSlip(player, SlipReason.COMMAND, worldId) ? 1 : 0;
        }
        source.method_9213(class_2561.method_43471("command.dreamshift.debug.players_only"));
        return 0;
    }

    /**
     * Calls scheduleSlip instead of startSlip. A false result or a non-player source gives 0.
     */
    private static int executeScheduleSlip(class_2168 source) {
        if (source.method_9228() instanceof class_3222 player) {
            return SlipTransitionManager.scheduleSlip(player, SlipReason.COMMAND) ? 1 : 0;
        }
        return 0;
    }

    private static int executeScheduleSlip(class_2168 source, class_2960 worldId) {
        if (source.method_9228() instanceof class_3222 player) {
            return SlipTransitionManager.scheduleSlip(player, SlipReason.COMMAND, worldId) ? 1 : 0;
        }
        return 0;
    }

    /**
     * Passes null as the world to startImmediateSlip. The world overload fills that same argument
     * with a validated id.
     */
    private static int executeSlipNow(class_2168 source) {
        if (source.method_9228() instanceof class_3222 player) {
            return SlipTransitionManager.startImmediateSlip(player, SlipReason.COMMAND, null) ? 1 : 0;
        }
        source.method_9213(class_2561.method_43471("command.dreamshift.debug.players_only"));
        return 0;
    }

    private static int executeSlipNow(class_2168 source, class_2960 worldId) {
        if (source.method_9228() instanceof class_3222 player) {
            return SlipTransitionManager.startImmediateSlip(player, SlipReason.COMMAND, worldId) ? 1 : 0;
        }
        source.method_9213(class_2561.method_43471("command.dreamshift.debug.players_only"));
        return 0;
    }

    /**
     * cancelSlip reports whether there was anything to cancel. A false result is shown as the none
     * message instead of a general failure.
     */
    private static int executeCancelShift(class_2168 source) {
        if (source.method_9228() instanceof class_3222 player) {
            if (SlipTransitionManager.cancelSlip(player)) {
                source.method_9226(() -> class_2561.method_43471("command.dreamshift.cancelshift.success"), true);
                return 1;
            } else {
                source.method_9213(class_2561.method_43471("command.dreamshift.cancelshift.none"));
                return 0;
            }
        }
        source.method_9213(class_2561.method_43471("command.dreamshift.debug.players_only"));
        return 0;
    }

    /**
     * returnFromDreamspace decides whether a return happens. On false this handler sends nothing
     * and just returns 0.
     */
    private static int executeReturn(class_2168 source) {
        if (source.method_9228() instanceof class_3222 player) {
            return RealitySlipManager.returnFromDreamspace(player) ? 1 : 0;
        }
        source.method_9213(class_2561.method_43471("command.dreamshift.debug.players_only"));
        return 0;
    }

    /**
     * Lists slippage faces that facesNear finds with argument 4 around the player's block
     * position. They are sorted nearest first by method_10262 against that same position. Only the
     * first 10 print. With 13 faces, the count line is followed by 10 entries and then "...and 3
     * more". The result is the face count, or 0 when there are none.
     */
    private static int executeSlippageList(class_2168 source) {
        class_3222 player = requirePlayer(source);
        if (player == null) {
            return 0;
        }
        List<SlippageFace> faces = SlippageManager.facesNear(player.method_51469(), player.method_24515(), 4).stream()
                .sorted(Comparator.comparingDouble(face -> face.pos().method_10262(player.method_24515())))
                .toList();
        source.method_9226(() -> class_2561.method_43470("Nearby slippage faces: " + faces.size()), false);
        for (int i = 0; i < Math.min(10, faces.size()); i++) {
            SlippageFace face = faces.get(i);
            // UUID strings are always 36 characters, so substring(0, 8) is in range. A null target
            // world shows as default.
            source.method_9226(() -> class_2561.method_43470(String.format(
                    Locale.ROOT,
                    "- %s %s face=%s type=%s state=%s variant=%d intensity=%.2f world=%s",
                    face.id().toString().substring(0, 8),
                    formatPos(face.pos()),
                    face.face().method_10151(),
                    face.type().name(),
                    face.state().name(),
                    face.variant(),
                    face.intensity(),
                    face.targetWorldId() == null ? "default" : face.targetWorldId()
            )), false);
        }
        if (faces.size() > 10) {
            source.method_9226(() -> class_2561.method_43470("...and " + (faces.size() - 10) + " more."), false);
        }
        return faces.isEmpty() ? 0 : faces.size();
    }

    /**
     * Each shorter overload fills the missing arguments with null, meaning no world id and no
     * familiar request.
     */
    private static int executeSlippageCreate(class_2168 source) {
        return executeSlippageCreate(source, null);
    }

    private static int executeSlippageCreate(class_2168 source, class_2960 worldId) {
        return executeSlippageCreate(source, worldId, null);
    }

    /**
     * Creates an open pixel-slit face on the block face the player targets within 8 blocks. The
     * hit is first moved to a ground-aligned column top. The face is then validated at that column
     * top and refused if a face already exists there. Only after those checks is it added.
     */
    private static int executeSlippageCreate(
            class_2168 source, class_2960 worldId, FamiliarGenerationRequest familiarRequest) {
        class_3222 player = requirePlayer(source);
        if (player == null) {
            return 0;
        }
        TargetFace target = getTargetFace(player, 8.0);
        if (target == null) {
            source.method_9213(class_2561.method_43470("No targeted block face within 8 blocks."));
            return 0;
        }
        class_2338 columnTop = SlippageCandidateScanner.groundAlignedColumnTop(
                player.method_51469(), target.pos(), target.face());
        // When no column top exists, the original hit is diagnosed to find a reason. If that
        // diagnosis passes anyway, lack of ground alignment is the only reason left, so
        // NOT_GROUND_ALIGNED is reported.
        if (columnTop == null) {
            SlippageCandidateScanner.CandidateDiagnostic diagnostic =
                    SlippageCandidateScanner.diagnoseForPlayer(
                            player.method_51469(), target.pos(), target.face(), player);
            SlippageCandidateScanner.CandidateRejectReason reason =
                    diagnostic.accepted()
                            ? SlippageCandidateScanner.CandidateRejectReason.NOT_GROUND_ALIGNED
                            : diagnostic.reason();
            source.method_9213(class_2561.method_43470(
                    "Invalid slippage face: " + reason.message()));
            return 0;
        }
        // The adjusted column top can be a different block from the one hit, so it gets its own
        // diagnosis before anything is stored.
        SlippageCandidateScanner.CandidateDiagnostic diagnostic =
                SlippageCandidateScanner.diagnoseForPlayer(
                        player.method_51469(), columnTop, target.face(), player);
        if (!diagnostic.accepted()) {
            source.method_9213(class_2561.method_43470(
                    "Invalid slippage face: " + diagnostic.reason().message()));
            return 0;
        }
        // The duplicate check uses the same position and face that addFace will receive, so
        // duplicates are caught at the adjusted spot rather than at the raw hit.
        SlippageFace existing = SlippageManager.findFaceAt(
                player.method_51469(), columnTop, target.face());
        if (existing != null) {
            source.method_9213(class_2561.method_43470(
                    "A slippage face already exists here: " + existing.id()));
            return 0;
        }
        // A familiar request is registered under the dimension, column top and face before addFace
        // runs, so it is already present when the face is created.
        if (familiarRequest != null) {
            FamiliarBackroomsGenerator.setNextSlippageRequest(
                    player.method_51469().method_27983(), columnTop, target.face(), familiarRequest);
        }
        // New faces start as PIXEL_SLIT in PORTAL_OPEN, with the constants 0, 1.0F and true, and
        // with the optional target world id.
        SlippageFace created = SlippageManager.addFace(
                player.method_51469(),
                columnTop,
                target.face(),
                SlippageType.PIXEL_SLIT,
                SlippageState.PORTAL_OPEN,
                0,
                1.0F,
                worldId,
                true
        );
        // A null result is reported as faces being disabled in config. Any pending familiar
        // request is removed first, so it cannot attach to a later face at the same spot.
        if (created == null) {
            if (familiarRequest != null) {
                FamiliarBackroomsGenerator.clearNextSlippageRequest(
                        player.method_51469().method_27983(), columnTop, target.face());
            }
            source.method_9213(class_2561.method_43470("Slippage faces are disabled in config."));
            return 0;
        }
        source.method_9226(() -> class_2561.method_43470("Created slippage "
                + created.id().toString().substring(0, 8)
                + " at " + formatPos(created.pos())
                + " face=" + created.face().method_10151()
                + " world=" + (created.targetWorldId() == null ? "default" : created.targetWorldId())
                + (familiarRequest == null
                        ? "" : " familiarMode=" + familiarRequest.mode().serializedName())), true);
        return 1;
    }

    /**
     * Looks up the face at the exact block face hit, without the column-top adjustment that create
     * applies. Removing a face therefore means aiming at the block face the marker actually sits
     * on.
     */
    private static int executeSlippageRemove(class_2168 source) {
        class_3222 player = requirePlayer(source);
        if (player == null) {
            return 0;
        }
        SlippageFace face = getTargetedSlippage(player);
        if (face == null) {
            source.method_9213(class_2561.method_43470("No slippage face on the targeted block face."));
            return 0;
        }
        if (SlippageManager.removeFace(player.method_5682(), player.method_51469().method_27983(), face.id())) {
            source.method_9226(() -> class_2561.method_43470("Removed slippage "
                    + face.id().toString().substring(0, 8) + "."), true);
            return 1;
        }
        source.method_9213(class_2561.method_43470("Could not remove targeted slippage face."));
        return 0;
    }

    /**
     * Parses stateName after uppercasing it with Locale.ROOT, so portal_open and PORTAL_OPEN both
     * work. Any name that valueOf rejects is reported as unknown before the raycast runs. The
     * confirmation reads isPortalOpen from the portal compat after the update, showing how the
     * compat layer reacted.
     */
    private static int executeSlippageForceState(class_2168 source, String stateName) {
        class_3222 player = requirePlayer(source);
        if (player == null) {
            return 0;
        }
        SlippageState state;
        try {
            state = SlippageState.valueOf(stateName.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            source.method_9213(class_2561.method_43470("Unknown slippage state: " + stateName));
            return 0;
        }
        SlippageFace face = getTargetedSlippage(player);
        if (face == null) {
            source.method_9213(class_2561.method_43470("No slippage face on the targeted block face."));
            return 0;
        }
        SlippageFace updated = SlippageManager.updateState(player.method_51469(), face.id(), state);
        if (updated == null) {
            source.method_9213(class_2561.method_43470("Could not update targeted slippage face."));
            return 0;
        }
        source.method_9226(() -> class_2561.method_43470("Forced slippage "
                + updated.id().toString().substring(0, 8)
                + " to " + updated.state().name()
                + ". Portal open=" + PortalCompatManager.get().isPortalOpen(updated.id())), true);
        return 1;
    }

    /**
     * Prints portal compat availability, its implementation name and the client renderer
     * suppression flag before checking any face. With no targeted face, the result is 1 when
     * compat is available. With a targeted face, the result is 1 only when that face's portal is
     * open.
     */
    private static int executeSlippagePortalStatus(class_2168 source) {
        class_3222 player = requirePlayer(source);
        if (player == null) {
            return 0;
        }
        DreamshiftPortalCompat compat = PortalCompatManager.get();
        SlippageFace face = getTargetedSlippage(player);
        source.method_9226(() -> class_2561.method_43470("Portal compat available: " + compat.isAvailable()), false);
        source.method_9226(() -> class_2561.method_43470("Portal compat implementation: " + compat.implementationName()), false);
        source.method_9226(() -> class_2561.method_43470("Seamless slippage portals suppressed by client renderer: "
                + SlippageClientCapabilities.shouldSuppressSeamlessSlippagePortals(player.method_5682())), false);
        if (face == null) {
            source.method_9226(() -> class_2561.method_43470("Targeted slippage portal open: false (no targeted face)"), false);
            return compat.isAvailable() ? 1 : 0;
        }
        boolean open = compat.isPortalOpen(face.id());
        source.method_9226(() -> class_2561.method_43470("Targeted slippage "
                + face.id().toString().substring(0, 8) + " state=" + face.state().name()
                + " portal open: " + open), false);
        return open ? 1 : 0;
    }

    /**
     * Sends a render status request to the player through DreamshiftNetwork and confirms only that
     * it was sent. No reply is read here.
     */
    private static int executeSlippageRenderStatus(class_2168 source) {
        class_3222 player = requirePlayer(source);
        if (player == null) {
            return 0;
        }
        DreamshiftNetwork.sendSlippageRenderStatus(player);
        source.method_9226(() -> class_2561.method_43471("command.dreamshift.slippage.render_status.sent"), false);
        return 1;
    }

    /**
     * validateNow runs at once on the player's level. Its removed count is both printed and
     * returned, so a run that removes nothing yields 0.
     */
    private static int executeSlippageValidate(class_2168 source) {
        class_3222 player = requirePlayer(source);
        if (player == null) {
            return 0;
        }
        int removed = SlippageManager.validateNow(player.method_51469());
        source.method_9226(() -> class_2561.method_43470("Slippage validation removed "
                + removed + " invalid marker(s)."), true);
        return removed;
    }

    /**
     * Reports familiarity for the chunk containing the player's block, showing zeros when the
     * chunk has no data. A chunk is familiar once its score reaches the configured threshold. With
     * a threshold of 40, a score of 40 returns 1 and a score of 39 returns 0.
     */
    private static int executeSlippageFamiliar(class_2168 source) {
        class_3222 player = requirePlayer(source);
        if (player == null) {
            return 0;
        }
        class_1923 chunkPos = new class_1923(player.method_24515());
        FamiliarityTracker.FamiliarityData data = FamiliarityTracker.get(player.method_51469(), chunkPos);
        int visits = data == null ? 0 : data.visits();
        long presence = data == null ? 0L : data.totalPresenceTicks();
        int interactions = data == null ? 0 : data.interactionWeight();
        int score = data == null ? 0 : data.score();
        int threshold = DreamshiftConfig.get().familiarityThreshold;
        source.method_9226(() -> class_2561.method_43470("Current chunk: "
                + chunkPos.field_9181 + ", " + chunkPos.field_9180), false);
        source.method_9226(() -> class_2561.method_43470("Visits: " + visits), false);
        source.method_9226(() -> class_2561.method_43470("Total presence: " + presence + " ticks"), false);
        source.method_9226(() -> class_2561.method_43470("Interaction score: " + interactions), false);
        source.method_9226(() -> class_2561.method_43470("Score: " + score + " / " + threshold), false);
        source.method_9226(() -> class_2561.method_43470("Familiar: " + (score >= threshold)), false);
        return score >= threshold ? 1 : 0;
    }

    /**
     * Checks the debug switch before reading any argument. It then resolves the typed dreamspace
     * and creates the event at pos in the source's level, so the source need not be a player.
     */
    private static int executeFracturedToolAt(CommandContext<class_2168> context) throws CommandSyntaxException {
        class_2168 source = context.getSource();
        if (!DreamshiftConfig.get().isDebugCommandsEnabled()) {
            source.method_9213(class_2561.method_43471("command.dreamshift.debug.disabled"));
            return 0;
        }
        class_3218 level = source.method_9225();
        class_2338 pos = class_2262.method_9696(context, "pos");
        class_2960 dreamspaceId = FracturedToolManager.resolveDreamspaceId(
                StringArgumentType.getString(context, "dreamspace"));
        return finishFracturedToolCreate(source, level, pos, dreamspaceId);
    }

    /**
     * Player-only form. createDebugEventNearest returns only a result code, so after success the
     * position to report is found by searching around the player.
     */
    private static int executeFracturedToolNearest(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();
        if (!DreamshiftConfig.get().isDebugCommandsEnabled()) {
            source.method_9213(class_2561.method_43471("command.dreamshift.debug.disabled"));
            return 0;
        }
        class_3222 player = requirePlayer(source);
        if (player == null) {
            return 0;
        }
        class_2960 dreamspaceId = FracturedToolManager.resolveDreamspaceId(
                StringArgumentType.getString(context, "dreamspace"));
        FracturedToolManager.CreateResult result = FracturedToolManager.createDebugEventNearest(player, dreamspaceId);
        if (result != FracturedToolManager.CreateResult.SUCCESS) {
            return reportFracturedToolFailure(source, result);
        }
        // The reported position comes from findActiveFracturedToolNear. If no active event lies in
        // its search box, the player's own block position is reported instead.
        class_2338 pos = findActiveFracturedToolNear(player);
        return reportFracturedToolSuccess(source, player.method_51469(), pos, dreamspaceId);
    }

    /**
     * Shared by the explicit-position path. Here pos is already known, so success can report it
     * directly with no search.
     */
    private static int finishFracturedToolCreate(
            class_2168 source,
            class_3218 level,
            class_2338 pos,
            class_2960 dreamspaceId
    ) {
        FracturedToolManager.CreateResult result = FracturedToolManager.createDebugEvent(level, pos, dreamspaceId);
        if (result != FracturedToolManager.CreateResult.SUCCESS) {
            return reportFracturedToolFailure(source, result);
        }
        return reportFracturedToolSuccess(source, level, pos, dreamspaceId);
    }

    /**
     * Sends a header and then the workstation position, source dimension and dreamspace id. Only
     * the header passes true as the second method_9226 argument. Always returns 1.
     */
    private static int reportFracturedToolSuccess(
            class_2168 source,
            class_3218 level,
            class_2338 pos,
            class_2960 dreamspaceId
    ) {
        source.method_9226(() -> class_2561.method_43471("command.dreamshift.fracturedtool.success.header"), true);
        source.method_9226(() -> class_2561.method_43469("command.dreamshift.fracturedtool.success.workstation",
                pos.method_10263(), pos.method_10264(), pos.method_10260()), false);
        source.method_9226(() -> class_2561.method_43469("command.dreamshift.fracturedtool.success.dimension",
                level.method_27983().method_29177()), false);
        source.method_9226(() -> class_2561.method_43469("command.dreamshift.fracturedtool.success.dreamspace",
                dreamspaceId), false);
        return 1;
    }

    /**
     * Maps each failure code to its translation key. The switch expression has no default, so
     * every CreateResult constant must be listed and a new constant will not compile here. SUCCESS
     * maps to the unknown key only to satisfy that rule, since callers pass failures alone.
     */
    private static int reportFracturedToolFailure(class_2168 source, FracturedToolManager.CreateResult result) {
        String messageKey = switch (result) {
            case UNSUPPORTED_BLOCK -> "command.dreamshift.fracturedtool.failure.unsupported_block";
            case ALREADY_ACTIVE -> "command.dreamshift.fracturedtool.failure.already_active";
            case UNKNOWN_DREAMSPACE -> "command.dreamshift.fracturedtool.failure.unknown_dreamspace";
            case PRELOAD_FAILED -> "command.dreamshift.fracturedtool.failure.preload_failed";
            case NO_WORKSTATION_FOUND -> "command.dreamshift.fracturedtool.failure.no_workstation";
            case SUCCESS -> "command.dreamshift.fracturedtool.failure.unknown";
        };
        source.method_9213(class_2561.method_43471(messageKey));
        return 0;
    }

    /**
     * Scans every block between corners built with method_10069 at -32 and +32 from the player's
     * block: 65 positions per axis, 274,625 in all. Each is checked with isActiveAt in the
     * player's dimension. The smallest method_10262 value wins, and ties keep the first found. The
     * winner is stored through method_10062 rather than as the loop variable. With no match, the
     * center is returned.
     */
    private static class_2338 findActiveFracturedToolNear(class_3222 player) {
        class_2338 center = player.method_24515();
        class_2338 bestPos = center;
        double bestDistance = Double.MAX_VALUE;
        for (class_2338 pos : class_2338.method_10097(center.method_10069(-32, -32, -32), center.method_10069(32, 32, 32))) {
            if (!FracturedToolManager.isActiveAt(player.method_51469().method_27983(), pos)) {
                continue;
            }
            double distance = pos.method_10262(center);
            if (distance < bestDistance) {
                bestDistance = distance;
                bestPos = pos.method_10062();
            }
        }
        return bestPos;
    }

    /**
     * reload's boolean picks the success or failure message. Both messages include getPath, so the
     * file concerned is visible either way.
     */
    private static int executeReloadConfig(class_2168 source) {
        boolean success = DreamshiftConfig.reload();
        if (success) {
            source.method_9226(() -> class_2561.method_43469("command.dreamshift.reload_config.success",
                    DreamshiftConfig.getPath().toString()), true);
            return 1;
        }
        source.method_9213(class_2561.method_43469("command.dreamshift.reload_config.failure",
                DreamshiftConfig.getPath().toString()));
        return 0;
    }

    /**
     * For each dreamspace world id, prints the dimension key, whether the level-stem registry has
     * an entry, and whether the server resolves a level for that key. It adds the loaded template
     * id when DreamspaceWorldManager reports one. The result counts resolved levels: with three
     * ids of which two resolve, it returns 2.
     */
    private static int executeDimensionCheck(class_2168 source) {
        class_2378<class_5363> levelStemRegistry = source.method_9211().method_30611().method_30530(class_7924.field_41224);
        source.method_9226(() -> class_2561.method_43471("command.dreamshift.dimensioncheck.header"), false);
        int resolvedCount = 0;
        for (class_2960 worldId : DreamspaceWorldManager.getWorldIds(source.method_9211())) {
            class_5321<class_1937> dimension = DreamspaceRegistry.dimensionKeyFor(worldId);
            // The stem registry is queried with worldId itself, not with the dimension key's
            // location.
            boolean levelStemExists = levelStemRegistry.method_10250(worldId);
            class_3218 dreamspace = source.method_9211().method_3847(dimension);
            boolean resolved = dreamspace != null;
            if (resolved) {
                resolvedCount++;
            }
            source.method_9226(() -> class_2561.method_43470("Dreamspace " + worldId + " dimension key: " + dimension.method_29177()), false);
            source.method_9226(() -> class_2561.method_43470("Dreamspace " + worldId + " level stem present: " + levelStemExists), false);
            source.method_9226(() -> class_2561.method_43470("Dreamspace " + worldId + " server level resolved: " + resolved), false);
            // The template line appears only when getLoadedWorld returns a value, so unloaded
            // worlds print three lines instead of four.
            DreamspaceWorldManager.getLoadedWorld(source.method_9211(), dimension).ifPresent(world ->
                    source.method_9226(() -> class_2561.method_43470("Dreamspace " + worldId + " loaded template: " + world.id()), false));
        }
        return resolvedCount;
    }

    /**
     * Checks for a player before the debug switch, so a non-player source gets the players-only
     * message even when debug commands are off. When method_31548().method_7394 returns false, the
     * stack is passed to method_7328 instead.
     */
    private static int executeDebugGiveIndustrialRebirth(class_2168 source) {
        class_3222 player = requirePlayer(source);
        if (player == null) {
            return 0;
        }
        if (!DreamshiftConfig.get().isDebugCommandsEnabled()) {
            source.method_9213(class_2561.method_43471("command.dreamshift.debug.disabled"));
            return 0;
        }
        class_1799 stack = DreamspaceSpecialItems.industrialRebirth();
        if (!player.method_31548().method_7394(stack)) {
            player.method_7328(stack, false);
        }
        source.method_9226(() -> class_2561.method_43470("Gave Industrial Rebirth."), true);
        return 1;
    }

    /**
     * Same flow and check order as the industrial rebirth give, using the stale light potion stack
     * from DreamspaceSpecialItems.
     */
    private static int executeDebugGiveStaleLight(class_2168 source) {
        class_3222 player = requirePlayer(source);
        if (player == null) {
            return 0;
        }
        if (!DreamshiftConfig.get().isDebugCommandsEnabled()) {
            source.method_9213(class_2561.method_43471("command.dreamshift.debug.disabled"));
            return 0;
        }
        class_1799 stack = DreamspaceSpecialItems.staleLightPotion();
        if (!player.method_31548().method_7394(stack)) {
            player.method_7328(stack, false);
        }
        source.method_9226(() -> class_2561.method_43470("Gave Stale Light potion."), true);
        return 1;
    }

    /**
     * Prints the active session count and one line per session. It then prints a familiar
     * backrooms line for each session whose dimension has a generation context, and finally the
     * caller's own session id if one exists. activeSessions is called again for the result, so the
     * returned count is read after the lines are sent.
     */
    private static int executeSessionStatus(class_2168 source) {
        class_3222 player = requirePlayer(source);
        if (player == null) {
            return 0;
        }
        source.method_9226(() -> class_2561.method_43470("Dreamspace sessions: " + DreamspaceSessionManager.activeSessions().size()), false);
        DreamspaceSessionManager.activeSessions().forEach(session ->
                source.method_9226(() -> class_2561.method_43470(String.format(
                        Locale.ROOT,
                        "- %s dimension=%s world=%s state=%s participants=%d slippage=%s",
                        session.id().toString().substring(0, 8),
                        session.dimension().method_29177(),
                        session.worldId(),
                        session.state(),
                        session.participants().size(),
                        session.slippageId() == null ? "none" : session.slippageId().toString().substring(0, 8)
                )), false));
        DreamspaceSessionManager.activeSessions().forEach(session ->
                FamiliarBackroomsGenerator.contextForDimension(session.dimension())
                        .ifPresent(context -> {
                            // Elapsed ticks are computed by the context from a time value read
                            // through method_30002().method_8510() on the server.
                            long elapsed = context.elapsedTicks(
                                    source.method_9211().method_30002().method_8510());
                            source.method_9226(() -> class_2561.method_43470(String.format(
                                    Locale.ROOT,
                                    "  familiar phase=%s mode=%s blend=%s source=%s mappingChunk=%s captureChunk=%s region=%s blocks=%d/%d blockEntities=%d/%d elapsed=%dt",
                                    context.phase(),
                                    context.mode().serializedName(),
                                    context.blend(),
                                    context.sourceDimension().method_29177(),
                                    context.sourceCenterChunk(),
                                    context.captureCenterChunk(),
                                    context.rememberedRegionId().orElse("none"),
                                    context.placedBlocks(),
                                    context.totalBlocks(),
                                    context.restoredBlockEntities(),
                                    context.totalBlockEntities(),
                                    elapsed)), false);
                        }));
        // Only a session that sessionForPlayer finds for the caller's UUID adds this last line.
        // Without one, nothing extra prints.
        DreamspaceSessionManager.sessionForPlayer(player.method_5667()).ifPresent(session ->
                source.method_9226(() -> class_2561.method_43470("Your session: " + session.id()), false));
        return DreamspaceSessionManager.activeSessions().size();
    }

    /**
     * Requires a player in a dreamspace and debug commands enabled. Counts plain and glow item
     * frames in a box grown by 128 around the player's bounding box, and returns their total.
     */
    private static int executeDebugItemFrames(class_2168 source) {
        class_3222 player = requirePlayer(source);
        if (player == null) {
            return 0;
        }
        if (!DreamshiftConfig.get().isDebugCommandsEnabled()) {
            source.method_9213(class_2561.method_43471("command.dreamshift.debug.disabled"));
            return 0;
        }
        if (!RealitySlipManager.isInDreamspace(player)) {
            source.method_9213(class_2561.method_43470("You must be in a dreamspace dimension to inspect item frames."));
            return 0;
        }
        class_238 searchBox = player.method_5829().method_1014(128.0);
        // Glow frames are item frames too, so they are left out here and counted on their own.
        int itemFrameCount = (int) player.method_51469().method_18467(class_1533.class, searchBox).stream()
                .filter(frame -> !(frame instanceof class_5915)).count();
        int glowItemFrameCount = player.method_51469().method_18467(class_5915.class, searchBox).size();
        source.method_9226(() -> class_2561.method_43470(
                "Loaded item frames within 128 blocks: " + itemFrameCount + " item_frame, " + glowItemFrameCount + " glow_item_frame"
        ), false);
        return itemFrameCount + glowItemFrameCount;
    }

    /**
     * Lists every scene with its enabled flag and weight. It returns 1 even when there are no
     * scenes.
     */
    private static int executeSceneList(class_2168 source) {
        source.method_9226(() -> class_2561.method_43469("command.dreamshift.scene.list.header", DreamspaceSceneManager.getScenes().size()), false);
        for (DreamspaceScene scene : DreamspaceSceneManager.getScenes()) {
            source.method_9226(() -> class_2561.method_43469("command.dreamshift.scene.list.entry", scene.id(), scene.enabled(), scene.weight()), false);
        }
        return 1;
    }

    /**
     * Prints the scene's fields, skipping the exit line when exitPos is null and showing none for
     * a null ambience. An unknown id gives the missing message and 0.
     */
    private static int executeSceneInfo(class_2168 source, class_2960 id) {
        return DreamspaceSceneManager.getScene(id).map(scene -> {
            source.method_9226(() -> class_2561.method_43469("command.dreamshift.scene.info.header", scene.id()), false);
            source.method_9226(() -> class_2561.method_43469("command.dreamshift.scene.info.structure", scene.structureId()), false);
            source.method_9226(() -> class_2561.method_43469("command.dreamshift.scene.info.spawn", scene.spawnPos().method_10263(), scene.spawnPos().method_10264(), scene.spawnPos().method_10260()), false);
            if (scene.exitPos() != null) {
                source.method_9226(() -> class_2561.method_43469("command.dreamshift.scene.info.exit", scene.exitPos().method_10263(), scene.exitPos().method_10264(), scene.exitPos().method_10260()), false);
            }
            source.method_9226(() -> class_2561.method_43469("command.dreamshift.scene.info.ambience", scene.ambience() == null ? "none" : scene.ambience().toString()), false);
            source.method_9226(() -> class_2561.method_43469("command.dreamshift.scene.info.fog", scene.fogPreset()), false);
            source.method_9226(() -> class_2561.method_43469("command.dreamshift.scene.info.weight", scene.weight()), false);
            source.method_9226(() -> class_2561.method_43469("command.dreamshift.scene.info.enabled", scene.enabled()), false);
            return 1;
        }).orElseGet(() -> {
            source.method_9213(class_2561.method_43469("command.dreamshift.scene.info.missing", id));
            return 0;
        });
    }

    /**
     * Uses RealitySlipManager.enterDreamspace with the named scene instead of a
     * SlipTransitionManager call. Its boolean maps to 1 or 0, and unknown ids give the missing
     * message.
     */
    private static int executeSceneEnter(class_2168 source, class_2960 id) {
        if (source.method_9228() instanceof class_3222 player) {
            return DreamspaceSceneManager.getScene(id)
                    .map(scene -> RealitySlipManager.enterDreamspace(player, SlipReason.COMMAND, scene) ? 1 : 0)
                    .orElseGet(() -> {
                        source.method_9213(class_2561.method_43469("command.dreamshift.scene.info.missing", id));
                        return 0;
                    });
        }
        source.method_9213(class_2561.method_43471("command.dreamshift.debug.players_only"));
        return 0;
    }

    /**
     * Placing needs the player to already be in a dreamspace. PLACED reports the SCENE_ORIGIN
     * coordinates and returns 1, and ALREADY_PLACED also returns 1. ORIGIN_OCCUPIED and any other
     * result return 0, each with its own key.
     */
    private static int executeScenePlace(class_2168 source, class_2960 id) {
        if (source.method_9228() instanceof class_3222 player) {
            if (!RealitySlipManager.isInDreamspace(player)) {
                source.method_9213(class_2561.method_43471("command.dreamshift.scene.place.not_in_dreamspace"));
                return 0;
            }
            return DreamspaceSceneManager.getScene(id).map(scene -> {
                DreamspaceScenePlacer.PlacementResult result = DreamspaceScenePlacer.ensureScenePlaced(player.method_51469(), scene);
                if (result == DreamspaceScenePlacer.PlacementResult.PLACED) {
                    source.method_9226(() -> class_2561.method_43469("command.dreamshift.scene.place.success", scene.id(), DreamspaceScenePlacer.SCENE_ORIGIN.method_10263(), DreamspaceScenePlacer.SCENE_ORIGIN.method_10264(), DreamspaceScenePlacer.SCENE_ORIGIN.method_10260()), true);
                    return 1;
                } else if (result == DreamspaceScenePlacer.PlacementResult.ALREADY_PLACED) {
                    source.method_9226(() -> class_2561.method_43469("command.dreamshift.scene.place.already", scene.id()), false);
                    return 1;
                } else if (result == DreamspaceScenePlacer.PlacementResult.ORIGIN_OCCUPIED) {
                    source.method_9213(class_2561.method_43469("command.dreamshift.scene.place.origin_occupied", scene.id()));
                    return 0;
                } else {
                    source.method_9213(class_2561.method_43469("command.dreamshift.scene.place.failure", scene.id(), scene.structureId()));
                    return 0;
                }
            }).orElseGet(() -> {
                source.method_9213(class_2561.method_43469("command.dreamshift.scene.info.missing", id));
                return 0;
            });
        }
        source.method_9213(class_2561.method_43471("command.dreamshift.debug.players_only"));
        return 0;
    }

    /**
     * Returns the player, or null after sending the players-only message. Callers can then just
     * return 0 without sending a second message.
     */
    private static class_3222 requirePlayer(class_2168 source) {
        if (source.method_9228() instanceof class_3222 player) {
            return player;
        }
        source.method_9213(class_2561.method_43471("command.dreamshift.debug.players_only"));
        return null;
    }

    /**
     * Adds an optional world argument under an existing literal whose own executes stays in place
     * for the form without a world. Suggestions list the known dreamspace world ids.
     */
    private static LiteralArgumentBuilder<class_2168> withOptionalDreamspaceWorld(
            LiteralArgumentBuilder<class_2168> command,
            BiFunction<class_2168, class_2960, Integer> withWorld
    ) {
        return command
                .then(class_2170.method_9244("world", class_2232.method_9441())
                        .suggests((context, builder) ->
                                class_2172.method_9270(
                                        DreamspaceWorldManager.getWorldIds(context.getSource().method_9211()),
                                        builder
                                ))
                        .executes(context -> executeWithDreamspaceWorld(context, withWorld)));
    }

    /**
     * An id that parses but names no dreamspace is refused with unknown_world and 0. The world
     * overloads therefore never receive an unknown id. The Integer from withWorld is unboxed as
     * the result.
     */
    private static int executeWithDreamspaceWorld(
            CommandContext<class_2168> context,
            BiFunction<class_2168, class_2960, Integer> withWorld
    ) {
        class_2168 source = context.getSource();
        class_2960 worldId = class_2232.method_9443(context, "world");
        if (DreamspaceWorldManager.getWorld(source.method_9211(), worldId).isEmpty()) {
            source.method_9213(class_2561.method_43469("command.dreamshift.slip.unknown_world", worldId));
            return 0;
        }
        return withWorld.apply(source, worldId);
    }

    /**
     * Uses the same 8-block reach as slippage create and looks up a face at the exact hit position
     * and side. Returns null when nothing is hit or no face is there.
     */
    private static SlippageFace getTargetedSlippage(class_3222 player) {
        TargetFace target = getTargetFace(player, 8.0);
        if (target == null) {
            return null;
        }
        return SlippageManager.findFaceAt(player.method_51469(), target.pos(), target.face());
    }

    /**
     * Casts a ray from method_33571 of the player to a point distance times method_5720 away,
     * passing the player itself into the ray context. Any hit type other than field_1332 gives
     * null. Otherwise the hit block and side are returned.
     */
    private static TargetFace getTargetFace(class_3222 player, double distance) {
        net.minecraft.class_243 eye = player.method_33571();
        net.minecraft.class_243 reach = eye.method_1019(player.method_5720().method_1021(distance));
        class_3965 hit = player.method_51469().method_17742(new class_3959(
                eye,
                reach,
                class_3959.class_3960.field_17559,
                class_3959.class_242.field_1348,
                player
        ));
        if (hit.method_17783() != class_239.class_240.field_1332) {
            return null;
        }
        return new TargetFace(hit.method_17777(), hit.method_17780());
    }

    /**
     * Joins the coordinates with commas and no spaces, for example 10,64,-3.
     */
    private static String formatPos(class_2338 pos) {
        return pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260();
    }

    /**
     * Pairs the hit block position with the hit side, both taken from the raycast in
     * getTargetFace.
     */
    private record TargetFace(class_2338 pos, class_2350 face) {
    }

    /**
     * Chooses what executeFamiliar does after validation. SLIP stores the request and starts a
     * slip to the familiar world. SLIPPAGE creates a slippage face that carries the request.
     */
    private enum FamiliarPath {
        SLIP,
        SLIPPAGE
    }

    /**
     * Looks up the dreamshift mod through Architectury's Platform and falls back to dev when it is
     * not found.
     */
    private static String getModVersion() {
        return Platform.getOptionalMod("dreamshift")
                .map(mod -> mod.getVersion())
                .orElseGet(() -> "dev");
    }
}
