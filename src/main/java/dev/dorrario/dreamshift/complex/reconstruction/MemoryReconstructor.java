/*
 * Produces a distorted copy of a block map in which each unprotected entry may be dropped, shifted
 * a few positions, or echoed into a neighbouring position. Every choice comes from a seeded hash
 * of the entry's position, so the same seed and position always give the same rolls. reconstruct
 * derives the omission and error rates from the blend and the fidelity, mix supplies the
 * per-position rolls, and inside performs the bounding-box test. Protected positions keep their
 * source state and never receive another entry's block.
 */
package dev.dorrario.dreamshift.complex.reconstruction;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2338;
import net.minecraft.class_2382;
import net.minecraft.class_2680;

public final class MemoryReconstructor {
    private MemoryReconstructor() {
    }

    public static Map<class_2338, class_2680> reconstruct(
        Map<class_2338, class_2680> source,
        Set<class_2338> protectedPositions,
        long seed,
        double fidelity,
        FamiliarGenerationRequest.Blend blend
    ) {
        // LEGACY blends and any fidelity below 0.2 skip distortion and return an unmodifiable copy
        // of the source.
        if (blend == FamiliarGenerationRequest.Blend.LEGACY || fidelity < 0.2D) {
            return Map.copyOf(source);
        }

        // This is the bounding box of all source positions, and shifts and echoes are kept inside
        // it. On an empty source the fallback values are never used, because the loop below has
        // nothing to visit.
        int minX = source.keySet().stream().mapToInt(class_2382::method_10263).min().orElse(Integer.MIN_VALUE);
        int maxX = source.keySet().stream().mapToInt(class_2382::method_10263).max().orElse(Integer.MAX_VALUE);
        int minY = source.keySet().stream().mapToInt(class_2382::method_10264).min().orElse(Integer.MIN_VALUE);
        int maxY = source.keySet().stream().mapToInt(class_2382::method_10264).max().orElse(Integer.MAX_VALUE);
        int minZ = source.keySet().stream().mapToInt(class_2382::method_10260).min().orElse(Integer.MIN_VALUE);
        int maxZ = source.keySet().stream().mapToInt(class_2382::method_10260).max().orElse(Integer.MAX_VALUE);
        double clampedFidelity = Math.min(0.92D, Math.max(0.0D, fidelity));
        double styleErrorMultiplier = switch (blend) {
            case FRAGMENT -> 1.25D;
            case HYBRID -> 1.0D;
            case HEAVY -> 0.82D;
            default -> 1.0D;
        };
        double omission = switch (blend) {
            case FRAGMENT -> 0.52D;
            case HYBRID -> 0.24D;
            case HEAVY -> 0.06D;
            default -> 0.0D;
        };
        // errorRate never falls below 0.08. For example, GENERIC at fidelity 0.5 gives 0.32 × 0.5
        // × 1.0 = 0.16, while fidelity 0.92 or higher hits the 0.08 floor.
        double errorRate = Math.max(1.0D - 0.92D, 0.32D * (1.0D - clampedFidelity) * styleErrorMultiplier);

        LinkedHashMap<class_2338, class_2680> result = new LinkedHashMap<>();
        source.forEach((pos, state) -> {
            if (protectedPositions.contains(pos)) {
                result.put(pos, state);
                return;
            }

            // One roll in 0–9999 per position drives the drop, shift and echo bands, so the bands
            // are ordered against each other. With HYBRID omission the first 2400 values are
            // dropped, so any error band below that cutoff (480 and 800 for errorRate 0.16) never
            // takes effect.
            int roll = Math.floorMod(mix(seed, pos, 0), 10000);
            if (roll < omission * 10000.0D) {
                return;
            }

            if (roll < errorRate * 3000.0D) {
                return;
            }

            class_2338 destination = pos;
            // In the shift band, a roll below errorRate × 5000 moves the block 1–3 steps in the
            // positive direction along one of two axes. Separate salts make the axis and distance
            // vary independently of the roll.
            if (roll < errorRate * 5000.0D) {
                int axis = Math.floorMod(mix(seed, pos, 1), 2);
                int distance = 1 + Math.floorMod(mix(seed, pos, 2), 3);
                destination = axis == 0 ? pos.method_10069(distance, 0, 0) : pos.method_10069(0, 0, distance);
            }

            // A shift that would land on a protected position or leave the bounding box is
            // cancelled, and the block stays where it was.
            if (protectedPositions.contains(destination)) {
                destination = pos;
            }

            if (destination.method_10263() < minX || destination.method_10263() > maxX
                || destination.method_10264() < minY || destination.method_10264() > maxY
                || destination.method_10260() < minZ || destination.method_10260() > maxZ) {
                destination = pos;
            }

            // This is a plain put, so a later source entry landing on the same destination
            // replaces an earlier one. The echoes below use putIfAbsent and never overwrite.
            result.put(destination, state);

            // The echo band sits at the top of the roll range. For errorRate 0.16, rolls above
            // 9680 also copy the state one step along a salted axis from the destination.
            if (roll > 10000.0D - errorRate * 2000.0D) {
                int axis = Math.floorMod(mix(seed, pos, 3), 2);
                class_2338 duplicate = axis == 0 ? destination.method_10069(1, 0, 0) : destination.method_10069(0, 0, 1);
                if (inside(duplicate, minX, maxX, minY, maxY, minZ, maxZ) && !protectedPositions.contains(duplicate)) {
                    result.putIfAbsent(duplicate, state);
                }
            }

            // A narrower top band (above 9888 for errorRate 0.16) copies the state into above, but
            // only for source positions whose method_10264 is over 65.
            if (roll > 10000.0D - errorRate * 700.0D && pos.method_10264() > 65) {
                class_2338 above = destination.method_10084();
                if (inside(above, minX, maxX, minY, maxY, minZ, maxZ) && !protectedPositions.contains(above)) {
                    result.putIfAbsent(above, state);
                }
            }
        });
        return result;
    }

    // Deterministic per-position hash used to pick reconstruction errors.
    private static int mix(long seed, class_2338 pos, int salt) {
        // The salt separates the roll, shift axis, shift distance and echo axis for the same
        // position. Two xor-shift and multiply rounds spread the seed and position bits before the
        // low 32 bits are returned, and callers reduce that value with floorMod so it stays
        // non-negative.
        long value = seed ^ pos.method_10063() ^ (salt * -7046029254386353131L);
        value ^= value >>> 33;
        value *= -49064778989728563L;
        value ^= value >>> 33;
        return (int) value;
    }

    private static boolean inside(class_2338 pos, int minX, int maxX, int minY, int maxY, int minZ, int maxZ) {
        // The bounds are inclusive on every axis, matching the check applied to shifted
        // destinations.
        return pos.method_10263() >= minX && pos.method_10263() <= maxX
            && pos.method_10264() >= minY && pos.method_10264() <= maxY
            && pos.method_10260() >= minZ && pos.method_10260() <= maxZ;
    }
}
