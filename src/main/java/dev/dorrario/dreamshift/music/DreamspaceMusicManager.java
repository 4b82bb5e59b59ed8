/*
 * Tracks, per player, which dreamspace music track the client was last told to play, and keeps it
 * current from dimension-change, quit and server post-tick events. Each tick, every player in a
 * dreamspace dimension is re-evaluated. A play message goes out only when the chosen track differs
 * from the one recorded in PLAYING_TRACKS. A world's own track takes priority, gated by its bounds
 * and stop item; otherwise the recorded track is kept or a random one is picked. Scripted callers
 * can pause automatic selection or force a track, and init must run once so the three handlers are
 * registered.
 */
package dev.dorrario.dreamshift.music;

import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.dreamspace.encounter.DreamspaceEncounter;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;
import dev.dorrario.dreamshift.registry.ModSoundEvents;
import dev.dorrario.dreamshift.world.DreamspaceDimensions;
import dev.dorrario.dreamshift.world.DreamspaceRegistry;
import dev.dorrario.dreamshift.world.DreamspaceWorld;
import dev.dorrario.dreamshift.world.DreamspaceWorldManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

public final class DreamspaceMusicManager {
    /**
     * Matched either against the entered dimension's id or against the loaded world's own id.
     */
    private static final class_2960 UNAUTHORIZED_CHURCH_ID = Dreamshift.id("unauthorized_church");
    /**
     * Keyed by player UUID; an absent entry means no track is recorded as sent, so the next
     * selection will send one.
     */
    private static final Map<UUID, class_2960> PLAYING_TRACKS = new HashMap<>();
    /**
     * While a player's UUID is here, updates only stop a recorded track and never select a new
     * one.
     */
    private static final Set<UUID> SCRIPTED_SUPPRESSIONS = new HashSet<>();

    private DreamspaceMusicManager() {
    }

    public static void init() {
        PlayerEvent.CHANGE_DIMENSION.register(DreamspaceMusicManager::onChangeDimension);
        PlayerEvent.PLAYER_QUIT.register(DreamspaceMusicManager::onPlayerQuit);
        TickEvent.SERVER_POST.register(DreamspaceMusicManager::tick);
    }

    /**
     * Entering a dreamspace, including from another dreamspace, takes the first branch; both
     * branches drop scripted suppression so automatic music resumes or ends with the move.
     */
    private static void onChangeDimension(class_3222 player, class_5321<class_1937> fromDimension, class_5321<class_1937> toDimension) {
        if (DreamspaceDimensions.isDreamspaceDimension(toDimension)) {
            SCRIPTED_SUPPRESSIONS.remove(player.method_5667());
            playEntrySound(player, toDimension);
            updateDreamspaceMusic(player);
        } else if (fromDimension != null && DreamspaceDimensions.isDreamspaceDimension(fromDimension)) {
            SCRIPTED_SUPPRESSIONS.remove(player.method_5667());
            stopDreamspaceMusic(player);
        }
    }

    private static void playEntrySound(class_3222 player, class_5321<class_1937> toDimension) {
        // The second test covers a church world whose dimension id differs from the church id.
        boolean enteredUnauthorizedChurch = UNAUTHORIZED_CHURCH_ID.equals(toDimension.method_29177())
                || DreamspaceWorldManager.getLoadedWorld(player.method_5682(), toDimension)
                .map(world -> UNAUTHORIZED_CHURCH_ID.equals(world.id()))
                .orElse(false);
        if (enteredUnauthorizedChurch) {
            player.method_17356(ModSoundEvents.UNAUTHORIZED_CHURCH_BELL.get(), class_3419.field_15256, 1.0F, 1.0F);
        }
    }

    private static void onPlayerQuit(class_3222 player) {
        SCRIPTED_SUPPRESSIONS.remove(player.method_5667());
        // Outside a dreamspace no entry is normally recorded, because leaving one already removed
        // it.
        if (DreamspaceDimensions.isDreamspaceDimension(player.method_51469().method_27983())) {
            stopDreamspaceMusic(player);
        }
    }

    private static void tick(MinecraftServer server) {
        // Runs for every online player on every tick; the unchanged-track check in
        // updateDreamspaceMusic keeps this from resending.
        for (class_3222 player : server.method_3760().method_14571()) {
            if (DreamspaceDimensions.isDreamspaceDimension(player.method_51469().method_27983())) {
                updateDreamspaceMusic(player);
            }
        }
    }

    private static void updateDreamspaceMusic(class_3222 player) {
        if (SCRIPTED_SUPPRESSIONS.contains(player.method_5667())) {
            // Checking the map first sends the stop once rather than on every suppressed tick.
            if (PLAYING_TRACKS.containsKey(player.method_5667())) {
                stopDreamspaceMusic(player);
            }
            return;
        }

        Optional<class_2960> selectedTrack = selectDreamspaceTrack(player);
        // Unlike the suppressed branch, this sends a stop every tick while the world track stays
        // blocked.
        if (selectedTrack.isEmpty()) {
            stopDreamspaceMusic(player);
            return;
        }

        class_2960 track = selectedTrack.get();
        // A missing entry gives null, which never equals the track, so the first selection is
        // always sent.
        if (track.equals(PLAYING_TRACKS.get(player.method_5667()))) {
            return;
        }

        DreamshiftNetwork.sendDreamspaceMusicPlay(player, track);
        PLAYING_TRACKS.put(player.method_5667(), track);
    }

    private static Optional<class_2960> selectDreamspaceTrack(class_3222 player) {
        // Falls back to resolving a world id from the current dimension when no loaded world is
        // tied to the player.
        Optional<DreamspaceWorld> loadedWorld = DreamspaceWorldManager.getLoadedWorldForPlayer(player);
        if (loadedWorld.isEmpty()) {
            loadedWorld = DreamspaceRegistry.worldIdFromDimension(player.method_51469().method_27983())
                    .flatMap(worldId -> DreamspaceWorldManager.getWorld(player.method_5682(), worldId));
        }
        if (loadedWorld.isPresent()) {
            DreamspaceWorld world = loadedWorld.get();
            // A world with its own track yields that track or nothing; it never falls through to a
            // random pick.
            if (world.musicTrack().isPresent()) {
                return shouldPlayWorldTrack(player, world)
                        ? world.musicTrack()
                        : Optional.empty();
            }
        }

        // Without a world-specific track, keep the current one or pick a random track
        class_2960 currentTrack = PLAYING_TRACKS.get(player.method_5667());
        // Keeps a random choice stable across ticks until something stops it.
        if (currentTrack != null) {
            return Optional.of(currentTrack);
        }

        // Reached only with no recorded track, for example right after a stop.
        class_3414 track = ModSoundEvents.pickRandomDreamspaceTrack(player.method_6051());
        return Optional.of(track.method_14833());
    }

    private static boolean shouldPlayWorldTrack(class_3222 player, DreamspaceWorld world) {
        // Example: bounds (0,60,0) to (10,70,10) and a player at (5,71,5); y 71 exceeds 70, so the
        // world track is withheld.
        if (world.musicBounds().isPresent() && !isInsideBounds(player.method_24515(), world.musicBounds().get())) {
            return false;
        }
        return world.musicStopItemName().isEmpty()
                || !hasNamedPaper(player, world.musicStopItemName().get());
    }

    private static boolean isInsideBounds(class_2338 pos, DreamspaceEncounter.BlockBounds bounds) {
        // Inclusive on every axis, comparing block coordinates.
        return pos.method_10263() >= bounds.min().method_10263()
                && pos.method_10263() <= bounds.max().method_10263()
                && pos.method_10264() >= bounds.min().method_10264()
                && pos.method_10264() <= bounds.max().method_10264()
                && pos.method_10260() >= bounds.min().method_10260()
                && pos.method_10260() <= bounds.max().method_10260();
    }

    private static boolean hasNamedPaper(class_3222 player, String itemName) {
        // Two inventory stack lists are scanned in turn, and the first match wins.
        for (class_1799 stack : player.method_31548().field_7547) {
            if (isNamedPaper(stack, itemName)) {
                return true;
            }
        }
        for (class_1799 stack : player.method_31548().field_7544) {
            if (isNamedPaper(stack, itemName)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isNamedPaper(class_1799 stack, String itemName) {
        // Needs all three: the specific item, the flag checked by method_7938, and an exact,
        // case-sensitive name match.
        return stack.method_31574(class_1802.field_8407)
                && stack.method_7938()
                && stack.method_7964().getString().equals(itemName);
    }

    public static void stopDreamspaceMusic(class_3222 player) {
        // The stop message is sent whether or not a track was recorded.
        PLAYING_TRACKS.remove(player.method_5667());
        DreamshiftNetwork.sendDreamspaceMusicStop(player);
    }

    /**
     * Lifting suppression sends nothing; the next tick's update picks the music again.
     */
    public static void setScriptedMusicSuppressed(class_3222 player, boolean suppressed) {
        if (suppressed) {
            SCRIPTED_SUPPRESSIONS.add(player.method_5667());
            stopDreamspaceMusic(player);
        } else {
            SCRIPTED_SUPPRESSIONS.remove(player.method_5667());
        }
    }

    public static void playScriptedTrack(class_3222 player, class_2960 track) {
        // Recording the track makes the next tick compare against it: a world without its own
        // track keeps it, a world with a playable track replaces it, and a blocked world track
        // stops it.
        SCRIPTED_SUPPRESSIONS.remove(player.method_5667());
        DreamshiftNetwork.sendDreamspaceMusicPlay(player, track);
        PLAYING_TRACKS.put(player.method_5667(), track);
    }
}
