/*
 * Samples the server's players at a configured tick interval while complex memory is enabled, and
 * feeds each sample into both the player's behavioural profile and the heatmap entry for the chunk
 * they stand in. A per-player last state, cleared on quit and on server stop, lets each sample
 * detect chunk or dimension changes and jumps relative to the previous sample.
 */
package dev.dorrario.dreamshift.complex;

import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.dorrario.dreamshift.config.DreamshiftConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1923;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

final class ObservationSampler {
    private static final Map<UUID, SampleState> LAST_STATE = new HashMap<>();
    /**
     * Counts server ticks only while the feature is enabled; it is reset after each sampling pass
     * and on server stop.
     */
    private static int tickCounter;

    private ObservationSampler() {
    }

    static void init() {
        TickEvent.SERVER_POST.register(ObservationSampler::onServerTick);
        PlayerEvent.PLAYER_QUIT.register(player -> LAST_STATE.remove(player.method_5667()));
        LifecycleEvent.SERVER_STOPPING.register(server -> {
            LAST_STATE.clear();
            tickCounter = 0;
        });
    }

    private static void onServerTick(MinecraftServer server) {
        DreamshiftConfig config = DreamshiftConfig.get();
        if (!config.enableComplexMemory) return;
        tickCounter++;
        // With an interval of 1 or less, every tick samples.
        if (tickCounter < config.complexSampleIntervalTicks) return;
        tickCounter = 0;

        for (class_3222 player : server.method_3760().method_14571()) {
            sample(player, config.complexSampleIntervalTicks);
        }
    }

    private static void sample(class_3222 player, int intervalTicks) {
        UUID playerId = player.method_5667();
        class_1923 chunk = player.method_31476();
        // put returns the replaced state, so the comparisons below still see the previous sample.
        SampleState previous = LAST_STATE.put(playerId, new SampleState(
            player.method_51469().method_27983().method_29177().toString(),
            chunk.method_8324(),
            player.method_24828()
        ));
        // A first sample, including one after a rejoin or restart clears the state, counts as a
        // chunk change and so as a visit.
        boolean changedChunk = previous == null
            || previous.chunkKey != chunk.method_8324()
            || !previous.dimension.equals(player.method_51469().method_27983().method_29177().toString());
        // A jump needs ground contact at the previous sample, none now, and a positive field_1351
        // velocity.
        boolean jumped = previous != null && previous.onGround && !player.method_24828() && player.method_18798().field_1351 > 0.0;
        boolean active = player.method_18798().method_37268() > 0.001;

        ComplexProfileStorage profileStorage = ComplexProfileStorage.get(player.method_5682());
        PlayerBehavioralProfile profile = profileStorage.getOrCreate(playerId);
        profile.recordSample(active, player.method_5624(), player.method_51469().method_8510());
        if (changedChunk) profile.recordChunkVisit();
        if (jumped) profile.recordJump();
        profileStorage.method_80();

        ComplexHeatmapStorage heatmapStorage = ComplexHeatmapStorage.get(player.method_51469());
        heatmapStorage.getOrCreate(chunk).recordPresence(
            playerId,
            intervalTicks,
            changedChunk,
            player.method_51469().method_8510(),
            player.method_24515().method_10264()
        );
        // Trimming runs after each record so the storage stays within its limit between samples.
        heatmapStorage.trimToLimit();
        heatmapStorage.method_80();
    }

    private record SampleState(String dimension, long chunkKey, boolean onGround) {
    }
}
