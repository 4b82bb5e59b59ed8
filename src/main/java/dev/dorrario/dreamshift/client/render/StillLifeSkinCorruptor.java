/*
 * Builds a distorted 64x64 copy of a player skin from a seed and a strength. corrupt first
 * normalizes the source into a new 64x64 image, then applies a run of small face edits chosen in a
 * fixed rotation. It may then cover part of the face, depending on the seed's distortion level,
 * and finally shifts a few single rows in body regions by one pixel. Every edit draws from one
 * random source created from the seed and writes only into the normalized copy, never into the
 * source.
 */
package dev.dorrario.dreamshift.client.render;

import dev.dorrario.dreamshift.entity.StillLifeEntity;

import net.minecraft.class_1011;
import net.minecraft.class_3532;
import net.minecraft.class_5819;

public final class StillLifeSkinCorruptor {
    private static final int SKIN_SIZE = 64;

    private StillLifeSkinCorruptor() {
    }

    /**
     * Throws IllegalArgumentException for unsupported sizes. It returns the new normalized image
     * even when strength is zero or below, so the caller always gets an image separate from the
     * source.
     */
    public static class_1011 corrupt(class_1011 source, long seed, float strength) {
        class_1011 image = normalize(source);
        float amount = class_3532.method_15363(strength, 0.0F, 1.0F);
        if (amount <= 0.0F) {
            return image;
        }

        class_5819 random = class_5819.method_43049(seed);
        StillLifeEntity.DistortionLevel distortion =
                StillLifeEntity.distortionLevelForSeed(seed);
        // SEVERE adds 6 face edits, PRONOUNCED adds 3, any other level adds none.
        int intensityBonus = distortion == StillLifeEntity.DistortionLevel.SEVERE ? 6
                : distortion == StillLifeEntity.DistortionLevel.PRONOUNCED ? 3 : 0;
        // Example: strength 0.5 at PRONOUNCED gives 2 + round(3.0) + 3 = 8 edits. Any positive
        // strength gives at least 2, so the first strip shift and the first eye duplication always
        // run.
        int faceOperations = 2 + Math.round(amount * 6.0F) + intensityBonus;
        for (int operation = 0; operation < faceOperations; operation++) {
            // Operations cycle through the six edits in order, so 8 operations run cases 0 to 5
            // and then cases 0 and 1 again.
            switch (operation % 6) {
                case 0 -> shiftFaceStrip(image, 8 + random.method_43048(8), nonZeroShift(random));
                case 1 -> duplicateEye(image, random);
                case 2 -> mirrorFaceFragment(image, random);
                case 3 -> stretchFaceColumn(image, random);
                case 4 -> mixHeadOverlay(image, random);
                default -> displaceMouth(image, random);
            }
        }
        // The obstruction runs once, after all face edits, so later edits cannot move it. SUBTLE
        // skips it entirely.
        if (distortion != StillLifeEntity.DistortionLevel.SUBTLE) {
            obstructFace(image, random, distortion == StillLifeEntity.DistortionLevel.SEVERE);
        }

        // Example: strength 0.5 gives 2 row shifts, or 4 at SEVERE. A small strength below SEVERE
        // gives 0.
        int bodyOperations = Math.round(amount * 4.0F)
                + (distortion == StillLifeEntity.DistortionLevel.SEVERE ? 2 : 0);
        for (int operation = 0; operation < bodyOperations; operation++) {
            shiftAtlasStrip(image, random);
        }
        return image;
    }

    /**
     * Accepts only a width of 64 with a height of 32 or 64. The source rows are copied into a
     * fresh image, so the source itself is never changed.
     */
    private static class_1011 normalize(class_1011 source) {
        if (source.method_4307() != SKIN_SIZE
                || source.method_4323() != 32 && source.method_4323() != SKIN_SIZE) {
            throw new IllegalArgumentException("Still Life skin must be 64x32 or 64x64");
        }
        class_1011 normalized = new class_1011(SKIN_SIZE, SKIN_SIZE, true);
        int copiedHeight = Math.min(source.method_4323(), SKIN_SIZE);
        for (int y = 0; y < copiedHeight; y++) {
            for (int x = 0; x < SKIN_SIZE; x++) {
                normalized.method_4305(x, y, source.method_4315(x, y));
            }
        }
        // A 32-tall source leaves the lower half empty after the copy. These calls fill it by
        // mirroring two 16x16 blocks from the upper half.
        if (source.method_4323() == 32) {
            copyMirrored(normalized, 0, 16, 16, 16, 16, 48);
            copyMirrored(normalized, 40, 16, 16, 16, 32, 48);
        }
        return normalized;
    }

    /**
     * Target column x takes source column width - 1 - x, flipping the block horizontally. Because
     * it reads and writes the same image, the source and target blocks must not overlap, and in
     * both calls they do not.
     */
    private static void copyMirrored(class_1011 image, int sourceX, int sourceY, int width,
            int height, int targetX, int targetY) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.method_4305(targetX + x, targetY + y,
                        image.method_4315(sourceX + width - 1 - x, sourceY + y));
            }
        }
    }

    /**
     * Returns a value from 1 to 3 with either sign, and never 0. A rotation of an 8-pixel row
     * therefore always moves it.
     */
    private static int nonZeroShift(class_5819 random) {
        int shift = 1 + random.method_43048(3);
        return random.method_43056() ? shift : -shift;
    }

    /**
     * Rotates the 8 pixels at x 8..15 of one row. The row is buffered first so that writes cannot
     * overwrite pixels still to be read. Example: with shift 2, x 0 takes the old x 6, because
     * floorMod(-2, 8) = 6.
     */
    private static void shiftFaceStrip(class_1011 image, int y, int shift) {
        int[] row = new int[8];
        for (int x = 0; x < row.length; x++) {
            row[x] = image.method_4315(8 + x, y);
        }
        for (int x = 0; x < row.length; x++) {
            image.method_4305(8 + x, y, row[Math.floorMod(x - shift, row.length)]);
        }
    }

    /**
     * Copies two adjacent pixels from row 10 or 11 to the other side's x (9 or 13), moved 2 rows
     * down or 1 row up and kept within rows 8..15.
     */
    private static void duplicateEye(class_1011 image, class_5819 random) {
        int sourceY = 10 + random.method_43048(2);
        int targetY = class_3532.method_15340(sourceY + (random.method_43056() ? 2 : -1), 8, 15);
        int sourceX = random.method_43056() ? 9 : 13;
        int targetX = sourceX == 9 ? 13 : 9;
        image.method_4305(targetX, targetY, image.method_4315(sourceX, sourceY));
        image.method_4305(targetX + 1, targetY, image.method_4315(sourceX + 1, sourceY));
    }

    /**
     * For 2 or more rows starting at a row from 8 to 12 and stopping before 16, x 12..15 receive x
     * 11..8 reversed, mirroring the left half of the face onto the right.
     */
    private static void mirrorFaceFragment(class_1011 image, class_5819 random) {
        int yStart = 8 + random.method_43048(5);
        int height = 2 + random.method_43048(Math.max(1, 16 - yStart));
        for (int y = yStart; y < Math.min(16, yStart + height); y++) {
            for (int x = 0; x < 4; x++) {
                image.method_4305(12 + x, y, image.method_4315(11 - x, y));
            }
        }
    }

    /**
     * Repeats one pixel down 2 to 4 rows from a start row of 9 to 13, stopping before row 18, so
     * it can run past row 15.
     */
    private static void stretchFaceColumn(class_1011 image, class_5819 random) {
        int x = 8 + random.method_43048(8);
        int sourceY = 9 + random.method_43048(5);
        int length = 2 + random.method_43048(3);
        int pixel = image.method_4315(x, sourceY);
        for (int y = sourceY; y < Math.min(18, sourceY + length); y++) {
            image.method_4305(x, y, pixel);
        }
    }

    /**
     * Copies part of the row at x 40..47 onto x 8..15 of the same row, offsets staying below 8.
     * Fully transparent pixels are skipped, so the base pixel stays where they would land.
     */
    private static void mixHeadOverlay(class_1011 image, class_5819 random) {
        int y = 8 + random.method_43048(8);
        int start = random.method_43048(5);
        int length = 2 + random.method_43048(4);
        for (int offset = start; offset < Math.min(8, start + length); offset++) {
            int overlay = image.method_4315(40 + offset, y);
            if (alpha(overlay) != 0) {
                image.method_4305(8 + offset, y, overlay);
            }
        }
    }

    /**
     * Each column from the start draws its own drop of 1 or 2 rows. The source row is 13 or 14 and
     * the target row never goes past 17.
     */
    private static void displaceMouth(class_1011 image, class_5819 random) {
        int sourceY = 13 + random.method_43048(2);
        int startX = 9 + random.method_43048(4);
        int length = 2 + random.method_43048(3);
        for (int x = startX; x < Math.min(16, startX + length); x++) {
            int pixel = image.method_4315(x, sourceY);
            image.method_4305(x, Math.min(17, sourceY + 1 + random.method_43048(2)), pixel);
        }
    }

    /**
     * Replaces a small part of the visible face and sometimes smears nearby skin
     * downward.
     */
    private static void obstructFace(class_1011 image, class_5819 random, boolean severe) {
        // Severe blocks are 4..5 wide and 3..5 tall, otherwise 2..3 by 2..3. Placement keeps the
        // block inside x and y 8..15. Example: width 5 gives targetX 8..11, so the last column is
        // at most 15.
        int width = severe ? 4 + random.method_43048(2) : 2 + random.method_43048(2);
        int height = severe ? 3 + random.method_43048(3) : 2 + random.method_43048(2);
        int targetX = 8 + random.method_43048(9 - width);
        int targetY = 8 + random.method_43048(9 - height);
        // The source block is taken from x 0 or x 16 at rows 8 to 16 - height, beside the face
        // area.
        int sourceX = random.method_43056() ? 0 : 16;
        int sourceY = 8 + random.method_43048(8 - height + 1);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.method_4305(targetX + x, targetY + y,
                        image.method_4315(sourceX + x, sourceY + y));
            }
        }
        if (severe) {
            int smearX = targetX + random.method_43048(width);
            // The smear repeats one pixel from the block's bottom row down at most 4 rows, never
            // past row 20. The read row is capped at 15.
            int smearPixel = image.method_4315(smearX, Math.min(15, targetY + height - 1));
            for (int y = targetY + height; y < Math.min(21, targetY + height + 4); y++) {
                image.method_4305(smearX, y, smearPixel);
            }
        }
    }

    /**
     * Rotates one random row of a randomly chosen region by one pixel in either direction, using
     * the same buffering as shiftFaceStrip.
     */
    private static void shiftAtlasStrip(class_1011 image, class_5819 random) {
        // x, y, width, height for body, both arms, and both legs across 64x64 and
        // mirrored 64x32 atlases.
        int[][] regions = {
                {20, 20, 8, 12},
                {44, 20, 4, 12},
                {4, 20, 4, 12},
                {36, 52, 4, 12},
                {20, 52, 4, 12}
        };
        int[] region = regions[random.method_43048(regions.length)];
        int y = region[1] + random.method_43048(region[3]);
        int shift = random.method_43056() ? 1 : -1;
        int[] row = new int[region[2]];
        for (int x = 0; x < row.length; x++) {
            row[x] = image.method_4315(region[0] + x, y);
        }
        for (int x = 0; x < row.length; x++) {
            image.method_4305(region[0] + x, y, row[Math.floorMod(x - shift, row.length)]);
        }
    }

    /**
     * Takes the top 8 bits of the packed pixel. overlay pixels with 0 here count as transparent.
     */
    private static int alpha(int rgba) {
        return rgba >>> 24 & 255;
    }
}
