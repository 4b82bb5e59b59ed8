/*
 * Finds wall spots near a player where a slippage can be placed: a side face whose block and the
 * block below it pass the wall checks, whose lower block stands on solid floor, and which faces
 * toward the player. diagnose runs the wall checks on the position and on the block below it, then
 * the floor check, then requires the position to equal the column top that groundAlignedColumnTop
 * finds by walking down the wall. It returns a CandidateDiagnostic holding the first rejection
 * reason met. findCandidatesNear maps every position and side face in a box to its column top,
 * checks it again and keeps the distinct visible results, and pick draws one at random.
 */
package dev.dorrario.dreamshift.slippage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class SlippageCandidateScanner {
    /**
     * Caps the walk down the wall, so a start that is more than 16 blocks above any ground-aligned
     * bottom yields null.
     */
    private static final int MAX_GROUND_ALIGN_SCAN_BLOCKS = 16;

    private SlippageCandidateScanner() {}

    public static boolean isGoodSlippageWall(class_3218 level, class_2338 pos, class_2350 face) {
        return diagnose(level, pos, face).accepted();
    }

    public static CandidateDiagnostic diagnose(class_3218 level, class_2338 pos, class_2350 face) {
        // Faces for which method_10166().method_10178() holds are turned away before any block is
        // read, and the same test guards groundAlignedColumnTop and the face loop in
        // findCandidatesNear.
        if (face.method_10166().method_10178()) {
            return CandidateDiagnostic.reject(pos, face, CandidateRejectReason.FACE_DIRECTION_UNSUPPORTED);
        }

        CandidateRejectReason topRejectReason = diagnoseWallBlock(level, pos, face);
        if (topRejectReason != null) {
            return CandidateDiagnostic.reject(pos, face, topRejectReason);
        }

        class_2338 lower = pos.method_10074();
        // The lower block must pass the same wall checks; its reason is renamed, so a blocked
        // front maps to LOWER_COLUMN_FACE_BLOCKED and anything else to LOWER_COLUMN_NOT_SOLID.
        CandidateRejectReason lowerRejectReason = diagnoseWallBlock(level, lower, face);
        if (lowerRejectReason != null) {
            return CandidateDiagnostic.reject(pos, face, lowerRejectReason.toLowerColumnReason());
        }

        if (!isSolidFloor(level, lower.method_10074())) {
            return CandidateDiagnostic.reject(pos, face, CandidateRejectReason.NOT_GROUND_ALIGNED);
        }

        // Only the exact top of a ground-aligned column is accepted: for a wall A, B, C (top to
        // bottom) on solid floor, the walk from A reaches C as its bottom and returns B, so A is
        // rejected and B is accepted.
        class_2338 alignedTop = groundAlignedColumnTop(level, pos, face);
        if (!pos.equals(alignedTop)) {
            return CandidateDiagnostic.reject(pos, face, CandidateRejectReason.NOT_GROUND_ALIGNED);
        }

        return CandidateDiagnostic.accept(pos, face);
    }

    public static class_2338 groundAlignedColumnTop(class_3218 level, class_2338 pos, class_2350 face) {
        // Binds the column walk to the live level, treating a block as wall when diagnoseWallBlock
        // finds no rejection reason.
        return groundAlignedColumnTop(pos, face, new WallColumnAccess() {
            @Override
            public boolean isWallBlock(class_2338 candidate) {
                return diagnoseWallBlock(level, candidate, face) == null;
            }

            @Override
            public boolean isSolidFloor(class_2338 candidate) {
                return SlippageCandidateScanner.isSolidFloor(level, candidate);
            }

            @Override
            public boolean hasWalkableSupport(class_2338 candidate) {
                return SlippageCandidateScanner.hasWalkableSupport(level, candidate);
            }
        });
    }

    /**
     * Walks down the wall from {@code pos} to a block that stands on solid floor with walkable
     * support in front of {@code face}, and returns the wall block directly above it, or null
     * if no such two-block column exists.
     */
    static class_2338 groundAlignedColumnTop(class_2338 pos, class_2350 face, WallColumnAccess access) {
        // Returns null at once for an unsupported face or a start that is not itself a wall block.
        if (face.method_10166().method_10178() || !access.isWallBlock(pos)) {
            return null;
        }

        class_2338 base = pos.method_10062();
        boolean foundGroundAlignedBottom = false;
        for (int i = 0; i < MAX_GROUND_ALIGN_SCAN_BLOCKS; i++) {
            if (isGroundAlignedBottom(base, face, access)) {
                foundGroundAlignedBottom = true;
                break;
            }

            // The walk ends early when the column stops being wall, and the result then stays null
            // unless an earlier step was already aligned.
            class_2338 below = base.method_10074();
            if (!access.isWallBlock(below)) {
                break;
            }
            base = below;
        }

        if (!foundGroundAlignedBottom) {
            return null;
        }

        // A wall block must sit above the bottom, so the result is always the upper block of a
        // two-block column.
        class_2338 top = base.method_10084();
        if (!access.isWallBlock(top)) {
            return null;
        }

        return top.method_10062();
    }

    public static CandidateDiagnostic diagnoseForPlayer(class_3218 level, class_2338 pos, class_2350 face, class_1657 player) {
        CandidateDiagnostic diagnostic = diagnose(level, pos, face);
        if (!diagnostic.accepted()) {
            return diagnostic;
        }

        // The player-facing test runs only after every world check has passed, so world rejections
        // keep their own reasons.
        if (!isFacePlayerVisible(level, pos, face, player)) {
            return CandidateDiagnostic.reject(pos, face, CandidateRejectReason.TOO_FAR_FROM_PLAYER_VISIBILITY_TARGET);
        }

        return diagnostic;
    }

    public static List<Candidate> findCandidatesNear(class_3218 level, class_3222 player, int horizontalRadius, int verticalRadius) {
        List<Candidate> candidates = new ArrayList<>();
        Set<Candidate> seen = new HashSet<>();
        // Scans (2h+1)² × (2v+1) positions around the position taken from player.method_33571();
        // with h = 4 and v = 2 that is 9 × 9 × 5 = 405, each tried with every side face.
        class_2338 eye = class_2338.method_49638(player.method_33571());
        class_2338.class_2339 cursor = new class_2338.class_2339();

        for (int dy = -verticalRadius; dy <= verticalRadius; dy++) {
            for (int dx = -horizontalRadius; dx <= horizontalRadius; dx++) {
                for (int dz = -horizontalRadius; dz <= horizontalRadius; dz++) {
                    cursor.method_10103(eye.method_10263() + dx, eye.method_10264() + dy, eye.method_10260() + dz);
                    // Positions for which level.method_22340 is false are skipped before any block
                    // is read.
                    if (!level.method_22340(cursor)) {
                        continue;
                    }

                    for (class_2350 face : class_2350.values()) {
                        if (face.method_10166().method_10178()) {
                            continue;
                        }

                        class_2338 columnTop = groundAlignedColumnTop(level, cursor, face);
                        // The column top differs from the cursor, so the full diagnose runs on it,
                        // adding the floor check below its lower block.
                        if (columnTop == null || !isGoodSlippageWall(level, columnTop, face)) {
                            continue;
                        }
                        if (!isFacePlayerVisible(level, columnTop, face, player)) {
                            continue;
                        }

                        Candidate candidate = new Candidate(columnTop, face);
                        // Different cursor positions in the same column map to the same top, and
                        // record equality on position and face drops repeats while the list keeps
                        // first-found order.
                        if (seen.add(candidate)) {
                            candidates.add(candidate);
                        }
                    }
                }
            }
        }

        return candidates;
    }

    public static Candidate pick(List<Candidate> candidates, Random random) {
        if (candidates.isEmpty()) {
            return null;
        }
        // With three candidates, nextInt(3) gives 0, 1 or 2, each index equally likely; an empty
        // list gives null.
        return candidates.get(random.nextInt(candidates.size()));
    }

    static CandidateRejectReason diagnoseWallBlock(class_3218 level, class_2338 pos, class_2350 face) {
        // The checks run in a fixed order and the first failure decides the reason, so an air
        // block reports BLOCK_IS_AIR even though it would also fail the later checks.
        class_2680 state = level.method_8320(pos);
        if (state.method_26215()) {
            return CandidateRejectReason.BLOCK_IS_AIR;
        }

        if (level.method_8321(pos) != null) {
            return CandidateRejectReason.HAS_BLOCK_ENTITY;
        }

        if (state.method_26227() != null && !state.method_26227().method_15769()) {
            return CandidateRejectReason.TRANSPARENT_FLUID_OR_DISALLOWED_BLOCK;
        }

        if (!state.method_26234(level, pos)) {
            return CandidateRejectReason.NOT_FULL_COLLISION_SHAPE;
        }

        if (!state.method_26212(level, pos)) {
            return CandidateRejectReason.NOT_SOLID;
        }

        if (!hasAirInFront(level, pos, face)) {
            return CandidateRejectReason.FACE_SIDE_BLOCKED;
        }

        return null;
    }

    private static boolean hasAirInFront(class_3218 level, class_2338 pos, class_2350 face) {
        // The block next to pos on the face side must be air, or the face is treated as blocked.
        return level.method_8320(pos.method_10093(face)).method_26215();
    }

    private static boolean isSolidFloor(class_3218 level, class_2338 pos) {
        // Same tests as a wall block except for the air-in-front check.
        class_2680 state = level.method_8320(pos);
        return !state.method_26215()
                && (state.method_26227() == null || state.method_26227().method_15769())
                && state.method_26234(level, pos)
                && state.method_26212(level, pos);
    }

    private static boolean hasWalkableSupport(class_3218 level, class_2338 pos) {
        // Looser than isSolidFloor: any non-air block without a fluid counts when its shape from
        // method_26220 has method_1110 false, with no full-collision or solidity test.
        class_2680 state = level.method_8320(pos);
        return !state.method_26215()
                && (state.method_26227() == null || state.method_26227().method_15769())
                && !state.method_26220(level, pos).method_1110();
    }

    private static boolean isGroundAlignedBottom(class_2338 bottom, class_2350 face, WallColumnAccess access) {
        // A bottom is aligned when the block under it is solid floor and the block under the space
        // in front of its face gives walkable support.
        return access.isSolidFloor(bottom.method_10074())
                && access.hasWalkableSupport(bottom.method_10093(face).method_10074());
    }

    private static boolean isFacePlayerVisible(class_3218 level, class_2338 pos, class_2350 face, class_1657 player) {
        // Takes the centre of the face: for pos (10, 64, 5) and face components (1, 0, 0), the
        // centre is (11.0, 64.5, 5.5).
        double centerX = pos.method_10263() + 0.5D + face.method_10148() * 0.5D;
        double centerY = pos.method_10264() + 0.5D + face.method_10164() * 0.5D;
        double centerZ = pos.method_10260() + 0.5D + face.method_10165() * 0.5D;
        double dx = player.method_23317() - centerX;
        double dy = player.method_23320() - centerY;
        double dz = player.method_23321() - centerZ;
        // The player counts as facing the wall only on the face's side: with that face, a player
        // at x 12 gives dot 1 (visible), and at x 10.5 gives −0.5 (not visible).
        double dot = dx * face.method_10148() + dy * face.method_10164() + dz * face.method_10165();
        return dot > 0.0D;
    }

    public record Candidate(class_2338 pos, class_2350 face) {
    }

    public record CandidateDiagnostic(
            class_2338 pos,
            class_2350 face,
            CandidateRejectReason reason
    ) {
        public static CandidateDiagnostic accept(class_2338 pos, class_2350 face) {
            return new CandidateDiagnostic(pos, face, null);
        }

        public static CandidateDiagnostic reject(class_2338 pos, class_2350 face, CandidateRejectReason reason) {
            return new CandidateDiagnostic(pos, face, reason);
        }

        /**
         * A null reason means accepted, so accept and reject differ only in the reason they store.
         */
        public boolean accepted() {
            return reason == null;
        }
    }

    public enum CandidateRejectReason {
        BLOCK_IS_AIR("block is air"),
        HAS_BLOCK_ENTITY("has block entity"),
        NOT_FULL_COLLISION_SHAPE("not full collision shape"),
        NOT_SOLID("not redstone conductor / not solid"),
        FACE_SIDE_BLOCKED("face side is blocked"),
        FACE_DIRECTION_UNSUPPORTED("face direction unsupported"),
        TRANSPARENT_FLUID_OR_DISALLOWED_BLOCK("transparent/fluid/disallowed block"),
        LOWER_COLUMN_NOT_SOLID("lower slippage column block is not a solid wall"),
        LOWER_COLUMN_FACE_BLOCKED("lower slippage column face side is blocked"),
        NOT_GROUND_ALIGNED("slippage column is not aligned with solid ground"),
        TOO_FAR_FROM_PLAYER_VISIBILITY_TARGET("too far from player visibility target");

        private final String message;

        CandidateRejectReason(String message) {
            this.message = message;
        }

        public String message() {
            return this.message;
        }

        private CandidateRejectReason toLowerColumnReason() {
            return switch (this) {
                case FACE_SIDE_BLOCKED -> LOWER_COLUMN_FACE_BLOCKED;
                default -> LOWER_COLUMN_NOT_SOLID;
            };
        }
    }

    /**
     * Lets the column walk run against any source of wall, floor and support answers; the public
     * overload supplies one backed by the level.
     */
    interface WallColumnAccess {
        boolean isWallBlock(class_2338 pos);

        boolean isSolidFloor(class_2338 pos);

        boolean hasWalkableSupport(class_2338 pos);
    }
}
