/*
 * Finds and prepares spots where a player's box fits in a level. resolvePlatformCenter and
 * ensurePlatform work as a pair: the first picks a floor height inside the level's vertical
 * limits, and the second lays a square floor there and overwrites the two blocks above it.
 * resolveSafePlayerPosition scans the target column and then square rings around it, and falls
 * back to the target itself. findSafeReturnPosition also demands support under the feet, tries the
 * method_8624 surface height, and returns empty when nothing fits. Every check builds its box with
 * makePlayerBounds, so the player's own width and height decide the fit.
 */
package dev.dorrario.dreamshift.world;

import java.util.Optional;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * Static helpers only; the private constructor blocks instances.
 */
public final class DreamspaceSafety {
    private static final class_2680 PLATFORM_BLOCK = class_2246.field_10360.method_9564();
    /**
     * Offsets run from -2 to 2 on each axis, giving a 5×5 square of 25 columns.
     */
    private static final int PLATFORM_RADIUS = 2;
    /**
     * Up to 8 steps up and 8 down from the start height, so at most 17 distinct heights per
     * column.
     */
    private static final int SAFE_POSITION_VERTICAL_SCAN = 8;
    /**
     * Ring r has 8·r border cells, so rings 1 to 4 add 8+16+24+32 = 80 columns around the centre.
     */
    private static final int SAFE_POSITION_HORIZONTAL_SCAN = 4;
    /**
     * Return scans reach 32 up and 32 down, so up to 65 heights per column.
     */
    private static final int SAFE_RETURN_VERTICAL_SCAN = 32;

    private DreamspaceSafety() {
    }

    public static class_2338 resolvePlatformCenter(class_3218 level, class_2338 targetPos) {
        // The floor goes one block under the target feet so the player stands on it, but never
        // lower than one above method_31607; for example, target y 64 gives floor 63.
        int platformY = Math.max(targetPos.method_10264() - 1, level.method_31607() + 1);
        // Leaves room for the floor plus the two blocks cleared above it; if method_31600 returned
        // 320, the floor could be at most 317, with 318 and 319 cleared.
        int maxFloorY = level.method_31600() - 3;
        // This upper clamp runs after the lower one, so the upper limit wins if the two ever
        // cross.
        if (platformY > maxFloorY) {
            platformY = maxFloorY;
        }
        return new class_2338(targetPos.method_10263(), platformY, targetPos.method_10260());
    }

    /**
     * Writes unconditionally, replacing whatever was there, with three method_8501 calls per
     * column (75 in all).
     */
    public static void ensurePlatform(class_3218 level, class_2338 center) {
        for (int x = -PLATFORM_RADIUS; x <= PLATFORM_RADIUS; x++) {
            for (int z = -PLATFORM_RADIUS; z <= PLATFORM_RADIUS; z++) {
                class_2338 floorPos = center.method_10069(x, 0, z);
                level.method_8501(floorPos, PLATFORM_BLOCK);
                // Both cells above each floor tile are set to the field_10124 state, so the space
                // for feet and head is overwritten as well.
                level.method_8501(floorPos.method_10084(), class_2246.field_10124.method_9564());
                level.method_8501(floorPos.method_10086(2), class_2246.field_10124.method_9564());
            }
        }
    }

    /**
     * Never returns null: same column first, then the ring scan, then the unchanged target.
     */
    public static class_243 resolveSafePlayerPosition(class_3218 level, class_3222 player, class_243 targetFeetPos) {
        class_243 sameColumn = findSafePlayerPosition(level, player, targetFeetPos);
        if (sameColumn != null) {
            return sameColumn;
        }

        // Ring offsets are applied to the block position holding the target, not to its fractional
        // coordinates.
        class_2338 base = class_2338.method_49638(targetFeetPos);
        for (int radius = 1; radius <= SAFE_POSITION_HORIZONTAL_SCAN; radius++) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    // Skips interior cells so each radius visits only its border; radius 1 checks
                    // 8 cells, and each ring starts at corner (-r, -r).
                    if (Math.abs(x) != radius && Math.abs(z) != radius) {
                        continue;
                    }

                    // Each ring cell gets the full ±8 vertical scan, so the first passing cell in
                    // scan order wins.
                    class_243 candidate = findSafePlayerPosition(level, player, class_243.method_24955(base.method_10069(x, 0, z)));
                    if (candidate != null) {
                        return candidate;
                    }
                }
            }
        }

        // Reached only when all 81 columns fail; the target is returned without any check.
        return targetFeetPos;
    }

    public static Optional<class_243> findSafeReturnPosition(class_3218 level, class_3222 player, class_243 targetFeetPos) {
        // Non-finite input is rejected before any flooring, since casting NaN to int gives 0 and
        // an infinity gives an int extreme.
        if (!isFinite(targetFeetPos)) {
            return Optional.empty();
        }

        int minY = level.method_31607() + 1;
        int maxY = level.method_31600() - 2;
        // Targets outside this range skip both column scans and rely only on surface lookups.
        boolean targetInsideBuildHeight = targetFeetPos.method_10214() >= minY && targetFeetPos.method_10214() <= maxY;

        if (targetInsideBuildHeight) {
            // The exact point, fractional Y included, is tried before any snapping to whole
            // heights.
            class_243 exact = new class_243(targetFeetPos.method_10216(), targetFeetPos.method_10214(), targetFeetPos.method_10215());
            if (isSafeStandingPosition(level, player, exact)) {
                return Optional.of(exact);
            }

            // A column scan returns whole-number Y values, because clampY works on ints.
            class_243 sameColumn = findSafeStandingPosition(level, player, targetFeetPos, minY, maxY);
            if (sameColumn != null) {
                return Optional.of(sameColumn);
            }
        }

        // The surface lookup runs even for in-range targets whose column scan failed.
        class_243 surface = findSurfaceStandingPosition(level, player, targetFeetPos.method_10216(), targetFeetPos.method_10215());
        if (surface != null) {
            return Optional.of(surface);
        }

        class_2338 base = class_2338.method_49638(targetFeetPos);
        for (int radius = 1; radius <= SAFE_POSITION_HORIZONTAL_SCAN; radius++) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    if (Math.abs(x) != radius && Math.abs(z) != radius) {
                        continue;
                    }

                    // Ring candidates sit at block centres (+0.5), unlike the raw X and Z used for
                    // the target column.
                    double candidateX = base.method_10263() + x + 0.5;
                    double candidateZ = base.method_10260() + z + 0.5;

                    // For each ring cell, the vertical scan is tried first (only when the target
                    // height was in range) and then the surface.
                    if (targetInsideBuildHeight) {
                        class_243 nearby = findSafeStandingPosition(level, player, new class_243(candidateX, targetFeetPos.method_10214(), candidateZ), minY, maxY);
                        if (nearby != null) {
                            return Optional.of(nearby);
                        }
                    }

                    class_243 nearbySurface = findSurfaceStandingPosition(level, player, candidateX, candidateZ);
                    if (nearbySurface != null) {
                        return Optional.of(nearbySurface);
                    }
                }
            }
        }

        // Empty after the target column and all 80 ring cells have failed.
        return Optional.empty();
    }

    /**
     * Checks heights in the order start, +1, -1, +2, -2, … up to ±8, trying up before down at each
     * step; no ground check is made here.
     */
    private static class_243 findSafePlayerPosition(class_3218 level, class_3222 player, class_243 targetFeetPos) {
        int minY = level.method_31607() + 1;
        int maxY = level.method_31600() - 2;
        // Near a limit, clamping makes several offsets test the same height again.
        int startY = clampY((int) Math.floor(targetFeetPos.field_1351), minY, maxY);

        for (int yOffset = 0; yOffset <= SAFE_POSITION_VERTICAL_SCAN; yOffset++) {
            class_243 upward = new class_243(targetFeetPos.field_1352, clampY(startY + yOffset, minY, maxY), targetFeetPos.field_1350);
            if (isSafeForPlayer(level, player, upward)) {
                return upward;
            }

            // At offset 0 up and down are the same height, so the second test is skipped.
            if (yOffset > 0) {
                class_243 downward = new class_243(targetFeetPos.field_1352, clampY(startY - yOffset, minY, maxY), targetFeetPos.field_1350);
                if (isSafeForPlayer(level, player, downward)) {
                    return downward;
                }
            }
        }

        return null;
    }

    /**
     * Same alternating order as findSafePlayerPosition, but reaching ±32 and requiring support
     * under the feet; the caller supplies the Y limits.
     */
    private static class_243 findSafeStandingPosition(class_3218 level, class_3222 player, class_243 targetFeetPos, int minY, int maxY) {
        int startY = clampY((int) Math.floor(targetFeetPos.method_10214()), minY, maxY);

        for (int yOffset = 0; yOffset <= SAFE_RETURN_VERTICAL_SCAN; yOffset++) {
            class_243 upward = new class_243(targetFeetPos.method_10216(), clampY(startY + yOffset, minY, maxY), targetFeetPos.method_10215());
            if (isSafeStandingPosition(level, player, upward)) {
                return upward;
            }

            if (yOffset > 0) {
                class_243 downward = new class_243(targetFeetPos.method_10216(), clampY(startY - yOffset, minY, maxY), targetFeetPos.method_10215());
                if (isSafeStandingPosition(level, player, downward)) {
                    return downward;
                }
            }
        }

        return null;
    }

    /**
     * Tries the given X and Z at the surface height first, then the centre of that block.
     */
    private static class_243 findSurfaceStandingPosition(class_3218 level, class_3222 player, double x, double z) {
        int surfaceY = level.method_8624(class_2902.class_2903.field_13203, (int) Math.floor(x), (int) Math.floor(z));
        class_243 surface = new class_243(x, surfaceY, z);
        if (isSafeStandingPosition(level, player, surface)) {
            return surface;
        }

        class_243 centeredSurface = new class_243(Math.floor(x) + 0.5, surfaceY, Math.floor(z) + 0.5);
        return isSafeStandingPosition(level, player, centeredSurface) ? centeredSurface : null;
    }

    /**
     * The box passes only if the feet block passes method_8621().method_11952, the box passes
     * method_8587, and method_22345 reports nothing for it.
     */
    private static boolean isSafeForPlayer(class_3218 level, class_3222 player, class_243 feetPos) {
        class_238 bounds = makePlayerBounds(player, feetPos);
        return level.method_8621().method_11952(class_2338.method_49638(feetPos))
            && level.method_8587(player, bounds)
            && !level.method_22345(bounds);
    }

    private static boolean isSafeStandingPosition(class_3218 level, class_3222 player, class_243 feetPos) {
        // Rejects feet below method_31607 + 1 or a head reaching method_31600; with a height of
        // 1.8 and a limit of 320, feet at 318.5 give 320.3 and fail.
        if (feetPos.method_10214() < level.method_31607() + 1 || feetPos.method_10214() + player.method_17682() >= level.method_31600()) {
            return false;
        }

        class_238 bounds = makePlayerBounds(player, feetPos);
        // Shift the box slightly down to check that there is solid ground to stand on.
        class_238 supportProbe = bounds.method_989(0.0, -0.125, 0.0);
        return level.method_8621().method_11952(class_2338.method_49638(feetPos))
            && level.method_8587(player, bounds)
            && !level.method_22345(bounds)
            && !level.method_8587(player, supportProbe);
    }

    /**
     * The box is centred on X and Z and rises from the feet; a width of 0.6 gives ±0.3 around the
     * point.
     */
    private static class_238 makePlayerBounds(class_3222 player, class_243 feetPos) {
        double halfWidth = player.method_17681() / 2.0;
        return new class_238(
            feetPos.field_1352 - halfWidth,
            feetPos.field_1351,
            feetPos.field_1350 - halfWidth,
            feetPos.field_1352 + halfWidth,
            feetPos.field_1351 + player.method_17682(),
            feetPos.field_1350 + halfWidth
        );
    }

    /**
     * If minY exceeds maxY, minY wins.
     */
    private static int clampY(int y, int minY, int maxY) {
        return Math.max(minY, Math.min(maxY, y));
    }

    private static boolean isFinite(class_243 position) {
        return Double.isFinite(position.method_10216()) && Double.isFinite(position.method_10214()) && Double.isFinite(position.method_10215());
    }
}
