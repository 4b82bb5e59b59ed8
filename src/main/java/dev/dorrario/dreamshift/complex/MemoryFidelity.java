/*
 * Estimates how well a player's world can be reconstructed, on a scale from 0 up to MAX_FIDELITY.
 * forPlayer combines profile history, heat stored across every level and overworld age, each
 * squashed by saturating; at blends that result with the player's local chunk affinity.
 */
package dev.dorrario.dreamshift.complex;

import java.util.UUID;

import net.minecraft.class_1923;
import net.minecraft.class_3218;
import net.minecraft.class_3532;
import net.minecraft.server.MinecraftServer;

/**
 * A bounded reconstruction model. Fidelity rises with profile history, the breadth of world
 * memory and world age, and is capped at MAX_FIDELITY.
 */
public final class MemoryFidelity {
    public static final double MAX_FIDELITY = 0.92;
    public static final double RESIDUAL_ERROR = 1.0 - MAX_FIDELITY;

    private MemoryFidelity() {
    }

    public static double forPlayer(MinecraftServer server, UUID playerId) {
        PlayerBehavioralProfile profile = ComplexProfileStorage.get(server)
                .find(playerId)
                .orElse(null);
        // A player with no profile has zero fidelity whatever the world state.
        if (profile == null) return 0.0;

        // 2400 samples gives 1 − e^−1 ≈ 0.63 evidence.
        double evidence = saturating(profile.observationSamples(), 20.0 * 120.0);
        double subjectHeat = 0.0;
        int subjectLevels = 0;
        for (class_3218 level : server.method_3738()) {
            ComplexHeatmapStorage storage = ComplexHeatmapStorage.get(level);
            // Uses each level's total heat from all players, then averages across levels.
            subjectHeat += saturating(storage.totalHeat(), 75_000.0);
            subjectLevels++;
        }
        subjectHeat /= Math.max(1, subjectLevels);

        class_3218 overworld = server.method_30002();
        double span = saturating(overworld.method_8510(), 24_000.0 * 72.0);
        double estimate = (evidence * 0.50) + (subjectHeat * 0.30) + (span * 0.20);
        // The weights sum to 1, so the estimate stays within 0..1 before scaling to the cap.
        return class_3532.method_15350(estimate * MAX_FIDELITY, 0.0, MAX_FIDELITY);
    }

    /** Blends 70% subject-wide fidelity with 30% local familiarity, capped at MAX_FIDELITY. */
    public static double at(class_3218 level, UUID playerId, class_1923 pos) {
        double subject = forPlayer(level.method_8503(), playerId);
        double local = ComplexHeatmapStorage.get(level).getPlayerAffinity(playerId, pos);
        // Example: subject 0.5 and local 0.4 give 0.35 + 0.12 = 0.47.
        return class_3532.method_15350((subject * 0.70) + (local * 0.30), 0.0, MAX_FIDELITY);
    }

    private static double saturating(long value, double scale) {
        return 1.0 - Math.exp(-Math.max(0L, value) / Math.max(1.0, scale));
    }
}
