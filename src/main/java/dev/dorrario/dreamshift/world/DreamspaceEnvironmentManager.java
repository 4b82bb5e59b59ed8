/*
 * Keeps each installed Dreamspace dimension's day time and weather in step, both on the server and
 * on clients. onWorldInstalled resolves a dimension's environment into RESOLVED_BY_DIMENSION and
 * sets its server time. Runtime overrides replace only that stored day time, through
 * withRuntimeOverride, wherever an effective value is needed. Server events drive the rest. Joins,
 * dimension changes and every twentieth post-tick send each resolved dimension's environment over
 * DreamshiftNetwork, and send direct time and weather packets to players standing in a Dreamspace.
 * Locked dimensions have their server time reset every tick, and PLAYER_STATES records what each
 * player was last sent.
 */
package dev.dorrario.dreamshift.world;

import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_1928;
import net.minecraft.class_1937;
import net.minecraft.class_2668;
import net.minecraft.class_2761;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

public final class DreamspaceEnvironmentManager {
    /**
     * Full resync period: tick runs its player loop once every 20 calls.
     */
    private static final int SYNC_INTERVAL_TICKS = 20;

    /**
     * Counts post-ticks since the last resync; tick resets it to zero on reaching
     * SYNC_INTERVAL_TICKS, so it stays in 0..19 between calls.
     */
    private static int syncTickCounter;

    /**
     * Environment plus resolved start day time per installed Dreamspace dimension, filled by
     * onWorldInstalled and emptied by onWorldCleared. Every sync path starts from this map, so a
     * dimension without an entry gets no environment packets.
     */
    private static final Map<class_5321<class_1937>, ResolvedDimensionEnvironment> RESOLVED_BY_DIMENSION = new HashMap<>();
    /**
     * Day times, already reduced to 0..23999, that replace a dimension's resolved day time;
     * reinstalling or clearing the world drops the override.
     */
    private static final Map<class_5321<class_1937>, Long> RUNTIME_TIME_OVERRIDES = new HashMap<>();
    /**
     * Last environment each player was given, keyed by UUID; dropped on quit and whenever the
     * player enters or leaves a Dreamspace, so the next sync starts fresh.
     */
    private static final Map<UUID, PlayerEnvironmentState> PLAYER_STATES = new HashMap<>();

    private DreamspaceEnvironmentManager() {
    }

    /**
     * The automatic syncing below depends on these handlers being registered.
     */
    public static void init() {
        LifecycleEvent.SERVER_STARTED.register(DreamspaceEnvironmentManager::onServerStarted);
        PlayerEvent.CHANGE_DIMENSION.register(DreamspaceEnvironmentManager::onChangeDimension);
        PlayerEvent.PLAYER_JOIN.register(DreamspaceEnvironmentManager::onPlayerJoin);
        PlayerEvent.PLAYER_QUIT.register(player -> PLAYER_STATES.remove(player.method_5667()));
        TickEvent.SERVER_POST.register(DreamspaceEnvironmentManager::tick);
    }

    /**
     * Installs each known world whose dimension is already loaded at startup; worlds that are not
     * loaded yet are skipped here.
     */
    private static void onServerStarted(MinecraftServer server) {
        for (class_2960 worldId : DreamspaceWorldManager.knownWorldIds()) {
            class_5321<class_1937> dimension = DreamspaceRegistry.dimensionKeyFor(worldId);
            DreamspaceWorldManager.getLoadedWorld(server, dimension)
                    .ifPresent(world -> onWorldInstalled(server, dimension, world));
        }
    }

    /**
     * Makes the world's resolved environment the dimension's baseline. Any runtime override is
     * dropped first, so a reinstall always starts from the resolved day time. The server level is
     * set to that time before every online player, whatever dimension they are in, is sent the new
     * environment.
     */
    public static void onWorldInstalled(MinecraftServer server, class_5321<class_1937> dimension, DreamspaceWorld world) {
        DreamspaceEnvironment environment = world.environment();
        long dayTime = environment.resolveDayTime(world.id());
        RUNTIME_TIME_OVERRIDES.remove(dimension);
        RESOLVED_BY_DIMENSION.put(dimension, new ResolvedDimensionEnvironment(environment, dayTime));
        applyServerTime(server, dimension, dayTime);
        for (class_3222 player : server.method_3760().method_14571()) {
            syncEnvironmentToDimension(player, dimension, RESOLVED_BY_DIMENSION.get(dimension));
        }
        Dreamshift.LOGGER.info("Resolved Dreamspace environment for {}: dayTime={} weather={} lockTime={} lockWeather={}.",
                dimension.method_29177(), dayTime, environment.weather(), environment.lockTime(), environment.lockWeather());
    }

    /**
     * Forgets the dimension's environment and override; no packets are sent, and players' recorded
     * states are left as they are.
     */
    public static void onWorldCleared(MinecraftServer server, class_5321<class_1937> dimension) {
        RESOLVED_BY_DIMENSION.remove(dimension);
        RUNTIME_TIME_OVERRIDES.remove(dimension);
    }

    /**
     * Pins a dimension to a new day time until it is cleared or reinstalled. floorMod reduces the
     * value into 0..23999, e.g. 30000 becomes 6000 and -1000 becomes 23000. The override is stored
     * and the server time applied even when the dimension has no resolved environment, but players
     * are only synced once one exists.
     */
    public static void setRuntimeTimeOverride(MinecraftServer server, class_5321<class_1937> dimension, long dayTime) {
        long normalizedDayTime = Math.floorMod(dayTime, 24000L);
        RUNTIME_TIME_OVERRIDES.put(dimension, normalizedDayTime);
        applyServerTime(server, dimension, normalizedDayTime);
        syncDimensionToAllPlayers(server, dimension);
    }

    /**
     * Does nothing unless an override existed. Otherwise the server level returns to the resolved
     * start day time, if the dimension is still resolved, and all players are resynced.
     */
    public static void clearRuntimeTimeOverride(MinecraftServer server, class_5321<class_1937> dimension) {
        if (RUNTIME_TIME_OVERRIDES.remove(dimension) != null) {
            ResolvedDimensionEnvironment resolved = RESOLVED_BY_DIMENSION.get(dimension);
            if (resolved != null) {
                applyServerTime(server, dimension, resolved.dayTime());
            }
            syncDimensionToAllPlayers(server, dimension);
        }
    }

    /**
     * Sends one dimension's effective environment to every online player. Players standing in that
     * dimension also get their recorded state updated, but no direct time or weather packets go to
     * them here; the 20-tick resync sends those.
     */
    private static void syncDimensionToAllPlayers(MinecraftServer server, class_5321<class_1937> dimension) {
        ResolvedDimensionEnvironment resolved = RESOLVED_BY_DIMENSION.get(dimension);
        if (resolved == null) {
            return;
        }
        ResolvedDimensionEnvironment effective = withRuntimeOverride(dimension, resolved);
        for (class_3222 player : server.method_3760().method_14571()) {
            syncEnvironmentToDimension(player, dimension, effective);
            if (player.method_51469().method_27983().equals(dimension)) {
                PLAYER_STATES.put(player.method_5667(), new PlayerEnvironmentState(effective));
            }
        }
    }

    /**
     * A joining player first learns every resolved dimension's environment. One who spawns inside
     * a Dreamspace also gets the direct packets at once, instead of waiting up to 20 ticks.
     */
    private static void onPlayerJoin(class_3222 player) {
        syncAllEnvironments(player);
        if (DreamspaceRegistry.isDreamspaceDimension(player.method_51469().method_27983())) {
            syncEnvironment(player, true);
        }
    }

    /**
     * Entering any Dreamspace, including from another one, drops the old state and forces fresh
     * packets. Leaving a Dreamspace for a normal dimension sends the destination level's own time
     * and weather. A move between two normal dimensions changes nothing.
     */
    private static void onChangeDimension(class_3222 player, class_5321<class_1937> fromDimension, class_5321<class_1937> toDimension) {
        if (DreamspaceRegistry.isDreamspaceDimension(toDimension)) {
            PLAYER_STATES.remove(player.method_5667());
            syncEnvironment(player, true);
            return;
        }

        if (fromDimension != null && DreamspaceRegistry.isDreamspaceDimension(fromDimension)) {
            PLAYER_STATES.remove(player.method_5667());
            // The lookup gives null when that level is not loaded; then no restore packets are
            // sent.
            class_3218 destination = player.method_5682().method_3847(toDimension);
            if (destination != null) {
                restoreLevelEnvironment(player, destination);
            }
        }
    }

    /**
     * Locked times are held on every tick; the player resync below runs only on every 20th call.
     */
    private static void tick(MinecraftServer server) {
        holdLockedServerTimes(server);

        syncTickCounter++;
        if (syncTickCounter < SYNC_INTERVAL_TICKS) {
            return;
        }
        syncTickCounter = 0;

        // Force is set, so packets go out even when a player's recorded state still matches.
        for (class_3222 player : server.method_3760().method_14571()) {
            syncAllEnvironments(player);
            if (DreamspaceRegistry.isDreamspaceDimension(player.method_51469().method_27983())) {
                syncEnvironment(player, true);
            }
        }
    }

    /**
     * Resets each locked dimension's server day time to its effective value every tick, so the
     * level's clock cannot drift; unlocked dimensions are left to run.
     */
    private static void holdLockedServerTimes(MinecraftServer server) {
        for (Map.Entry<class_5321<class_1937>, ResolvedDimensionEnvironment> entry : RESOLVED_BY_DIMENSION.entrySet()) {
            ResolvedDimensionEnvironment resolved = withRuntimeOverride(entry.getKey(), entry.getValue());
            if (resolved.environment().lockTime()) {
                applyServerTime(server, entry.getKey(), resolved.dayTime());
            }
        }
    }

    /**
     * No-op when the dimension's level is not loaded or is already at the requested day time, so
     * the per-tick hold only writes on a change.
     */
    private static void applyServerTime(MinecraftServer server, class_5321<class_1937> dimension, long dayTime) {
        class_3218 level = server.method_3847(dimension);
        if (level != null && level.method_8532() != dayTime) {
            level.method_29199(dayTime);
        }
    }

    /**
     * Covers every resolved dimension, not just the player's own, each with any runtime override
     * applied.
     */
    private static void syncAllEnvironments(class_3222 player) {
        for (Map.Entry<class_5321<class_1937>, ResolvedDimensionEnvironment> entry : RESOLVED_BY_DIMENSION.entrySet()) {
            syncEnvironmentToDimension(player, entry.getKey(), withRuntimeOverride(entry.getKey(), entry.getValue()));
        }
    }

    /**
     * The level lookup may be null for an unloaded dimension; sentDayTime then falls back to the
     * resolved day time.
     */
    private static void syncEnvironmentToDimension(class_3222 player,
                                                   class_5321<class_1937> dimension,
                                                   ResolvedDimensionEnvironment resolved) {
        DreamshiftNetwork.sendDreamspaceEnvironment(
                player,
                dimension,
                sentDayTime(player.method_5682().method_3847(dimension), resolved),
                resolved.environment().weather()
        );
    }

    /**
     * Sends direct time and weather packets for the player's current dimension and records them.
     * With force false, the send is skipped when the recorded state equals the effective
     * environment. A player in a dimension with no resolved entry gets nothing.
     */
    private static void syncEnvironment(class_3222 player, boolean force) {
        Optional<ResolvedDimensionEnvironment> resolved = resolveForPlayer(player);
        if (resolved.isEmpty()) {
            return;
        }

        PlayerEnvironmentState previous = PLAYER_STATES.get(player.method_5667());
        if (!force && previous != null && previous.matches(resolved.get())) {
            return;
        }

        class_3218 level = player.method_51469();
        DreamspaceEnvironment environment = resolved.get().environment();
        applyTimePacket(player, level, resolved.get());
        applyWeatherPackets(player, environment.weather());
        PLAYER_STATES.put(player.method_5667(), new PlayerEnvironmentState(resolved.get()));
    }

    private static Optional<ResolvedDimensionEnvironment> resolveForPlayer(class_3222 player) {
        class_5321<class_1937> dimension = player.method_51469().method_27983();
        return Optional.ofNullable(RESOLVED_BY_DIMENSION.get(dimension))
                .map(resolved -> withRuntimeOverride(dimension, resolved));
    }

    /**
     * Swaps in the override day time but keeps the same environment, so the lock and weather flags
     * still come from the resolved world; e.g. resolved 1000 with override 13000 yields a record
     * carrying 13000.
     */
    private static ResolvedDimensionEnvironment withRuntimeOverride(class_5321<class_1937> dimension,
                                                                    ResolvedDimensionEnvironment resolved) {
        Long override = RUNTIME_TIME_OVERRIDES.get(dimension);
        return override == null
                ? resolved
                : new ResolvedDimensionEnvironment(resolved.environment(), override);
    }

    /**
     * The last argument is true only for unlocked time, the slot restoreLevelEnvironment fills
     * from the level's game rule; the first argument is the level's real world time.
     */
    private static void applyTimePacket(class_3222 player, class_3218 level, ResolvedDimensionEnvironment resolved) {
        long worldTime = level.method_8510();
        player.field_13987.method_14364(new class_2761(worldTime, sentDayTime(level, resolved), !resolved.environment().lockTime()));
    }

    // Unlocked time runs on the server, so its live day time is sent instead of the start.
    private static long sentDayTime(class_3218 level, ResolvedDimensionEnvironment resolved) {
        // A null level, for an unloaded dimension, also falls back to the resolved value.
        return resolved.environment().lockTime() || level == null ? resolved.dayTime() : level.method_8532();
    }

    /**
     * Sends three state packets per weather. CLEAR sends field_25647 and 0.0 in both float slots.
     * RAIN and SNOW send identical packets with 1.0 in the field_25652 slot. THUNDER additionally
     * sets the field_25653 slot to 1.0.
     */
    private static void applyWeatherPackets(class_3222 player, DreamspaceWeather weather) {
        switch (weather) {
            case CLEAR -> {
                player.field_13987.method_14364(new class_2668(class_2668.field_25647, 0.0F));
                player.field_13987.method_14364(new class_2668(class_2668.field_25652, 0.0F));
                player.field_13987.method_14364(new class_2668(class_2668.field_25653, 0.0F));
            }
            case RAIN, SNOW -> {
                player.field_13987.method_14364(new class_2668(class_2668.field_25646, 0.0F));
                player.field_13987.method_14364(new class_2668(class_2668.field_25652, 1.0F));
                player.field_13987.method_14364(new class_2668(class_2668.field_25653, 0.0F));
            }
            case THUNDER -> {
                player.field_13987.method_14364(new class_2668(class_2668.field_25646, 0.0F));
                player.field_13987.method_14364(new class_2668(class_2668.field_25652, 1.0F));
                player.field_13987.method_14364(new class_2668(class_2668.field_25653, 1.0F));
            }
        }
    }

    /**
     * Gives the client the destination level's own state: its real world and day time with the
     * level's game-rule flag. If it is raining there, its two weather levels are sampled with
     * 1.0F; otherwise the same three packets as CLEAR are sent.
     */
    private static void restoreLevelEnvironment(class_3222 player, class_3218 level) {
        long worldTime = level.method_8510();
        long dayTime = level.method_8532();
        boolean daylightCycle = level.method_8450().method_8355(class_1928.field_19396);
        player.field_13987.method_14364(new class_2761(worldTime, dayTime, daylightCycle));

        if (level.method_8419()) {
            player.field_13987.method_14364(new class_2668(class_2668.field_25646, 0.0F));
            player.field_13987.method_14364(new class_2668(class_2668.field_25652, level.method_8430(1.0F)));
            player.field_13987.method_14364(new class_2668(class_2668.field_25653, level.method_8478(1.0F)));
        } else {
            player.field_13987.method_14364(new class_2668(class_2668.field_25647, 0.0F));
            player.field_13987.method_14364(new class_2668(class_2668.field_25652, 0.0F));
            player.field_13987.method_14364(new class_2668(class_2668.field_25653, 0.0F));
        }
    }

    /**
     * A dimension's effective environment: the world's environment with the day time to send,
     * either the resolved start or a runtime override.
     */
    private record ResolvedDimensionEnvironment(DreamspaceEnvironment environment, long dayTime) {
    }

    /**
     * Snapshot of what a player was last sent; matches compares all four fields, so a change to
     * the day time, the weather or either lock flag counts as different.
     */
    private record PlayerEnvironmentState(long dayTime,
                                          DreamspaceWeather weather,
                                          boolean lockTime,
                                          boolean lockWeather) {
        PlayerEnvironmentState(ResolvedDimensionEnvironment resolved) {
            this(
                    resolved.dayTime(),
                    resolved.environment().weather(),
                    resolved.environment().lockTime(),
                    resolved.environment().lockWeather()
            );
        }

        boolean matches(ResolvedDimensionEnvironment resolved) {
            return dayTime == resolved.dayTime()
                    && weather == resolved.environment().weather()
                    && lockTime == resolved.environment().lockTime()
                    && lockWeather == resolved.environment().lockWeather();
        }
    }
}
