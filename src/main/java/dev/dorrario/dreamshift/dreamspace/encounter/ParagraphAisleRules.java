/*
 * Pure static rules for the encounter: mapping progress to book numbers, scaling and capping the
 * alert meter by movement and stage, deciding when a catch is allowed, and choosing the threat's
 * speed.
 */
package dev.dorrario.dreamshift.dreamspace.encounter;

import net.minecraft.class_3532;

/** Stateless rules for the Paragraph Aisle progression. */
final class ParagraphAisleRules {

    private static final double AISLE_ADVANCE_SPEED = 0.095;
    private static final double HUNTING_SPEED = 0.22;

    private ParagraphAisleRules() {
    }

    /**
     * Progress counts books already read, so progress 0 gives book 1 and 6 gives book 7.
     */
    static int nextBookNumber(int progress) {
        if (progress < 0 || progress >= 7) {
            throw new IllegalArgumentException("progress must be between 0 and 6");
        }
        return progress + 1;
    }

    static double movementDelta(boolean moving, boolean sprinting) {
        if (!moving) {
            return -0.22;
        }
        return sprinting ? 0.45 : 0.035;
    }

    /**
     * Stage 3 softens alert gain and later stages amplify it; progress 0 to 2 uses 1.0.
     */
    static double stageMultiplier(int progress) {
        return switch (progress) {
            case 3 -> 0.75;
            case 4 -> 1.0;
            case 5 -> 1.2;
            case 6 -> 1.45;
            case 7 -> 1.75;
            default -> 1.0;
        };
    }

    /**
     * Example: at progress 5 with current 40 while sprinting, 40 + 0.45 × 1.2 = 40.54. At progress
     * 2, the result never exceeds 45 however fast alert rises.
     */
    static double applyAlert(double current, double rawDelta, int progress) {
        // Alert stays capped lower until the third book has been read.
        double cap = progress < 3 ? 45.0 : 100.0;
        return class_3532.method_15350(current + rawDelta * stageMultiplier(progress), 0.0, cap);
    }

    /**
     * Catching is possible from the exact graceUntil tick onward, and never while reading.
     */
    static boolean canCatch(boolean reading, long now, long graceUntil) {
        return !reading && now >= graceUntil;
    }

    static double threatAdvanceSpeed(boolean hunting) {
        return hunting ? HUNTING_SPEED : AISLE_ADVANCE_SPEED;
    }
}
