/*
 * Each tick picks the nearest PORTAL_OPEN face in the player's dimension within the configured
 * radius. It keeps one looping sound at that face's block center, with volume falling linearly to
 * zero at the radius. currentSound and currentFaceId track the playing sound and its face. The
 * same face only updates the sound, while a different face stops and replaces it. No player, no
 * world, the feature turned off or no face in range stops it.
 */
package dev.dorrario.dreamshift.client.slippage;

import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.registry.ModSoundEvents;
import dev.dorrario.dreamshift.slippage.SlippageFace;
import dev.dorrario.dreamshift.slippage.SlippageState;

import java.util.UUID;

import net.minecraft.class_1101;
import net.minecraft.class_1113;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3419;

/**
 * Loops the slippage ambience sound from the nearest portal-open slippage face in the
 * player's current dimension, clamped to {@code slippageAmbienceRadius} blocks.
 */
public final class SlippageAmbienceClient {
    private static SlippageAmbienceSound currentSound;

    /**
     * Set together with currentSound and cleared with it in stopCurrent, so it is null exactly
     * when no sound is tracked.
     */
    private static UUID currentFaceId;

    private SlippageAmbienceClient() {}

    public static void tick(class_310 minecraft) {
        if (minecraft.field_1724 == null || minecraft.field_1687 == null) {
            stopCurrent(minecraft);
            return;
        }

        DreamshiftConfig config = DreamshiftConfig.get();
        if (!config.enableSlippageFaces) {
            stopCurrent(minecraft);
            return;
        }

        double radius = config.slippageAmbienceRadius;
        double radiusSqr = radius * radius;
        class_243 playerPos = minecraft.field_1724.method_19538();

        SlippageFace nearest = null;
        // Seeding with radiusSqr makes the radius the cut-off; with <= a face exactly at the
        // radius still counts, and a tie goes to the face seen later.
        double nearestDistanceSqr = radiusSqr;

        for (SlippageFace face : ClientSlippageState.faces()) {
            if (face.state() != SlippageState.PORTAL_OPEN) {
                continue;
            }
            if (!face.dimension().equals(minecraft.field_1687.method_27983())) {
                continue;
            }

            class_243 center = new class_243(
                face.pos().method_10263() + 0.5,
                face.pos().method_10264() + 0.5,
                face.pos().method_10260() + 0.5
            );
            double distanceSqr = center.method_1025(playerPos);
            if (distanceSqr <= nearestDistanceSqr) {
                nearest = face;
                nearestDistanceSqr = distanceSqr;
            }
        }

        if (nearest == null) {
            stopCurrent(minecraft);
            return;
        }

        double distance = Math.sqrt(nearestDistanceSqr);
        // Example: radius 16, configured volume 1.0 and nearest face 4 blocks away give 1.0 × (1 −
        // 0.25) = 0.75; at 16 blocks it reaches 0.
        float volume = (float) (config.slippageAmbienceVolume * Math.max(0.0, 1.0 - distance / radius));
        double x = nearest.pos().method_10263() + 0.5;
        double y = nearest.pos().method_10264() + 0.5;
        double z = nearest.pos().method_10260() + 0.5;

        // The same face keeps its sound and only moves and re-levels it, so the loop is not
        // restarted each tick.
        if (currentSound != null && nearest.id().equals(currentFaceId)) {
            currentSound.update(x, y, z, volume);
            return;
        }

        // A different face stops the old sound before a new one starts, so this class tracks at
        // most one ambience sound.
        stopCurrent(minecraft);
        currentFaceId = nearest.id();
        currentSound = new SlippageAmbienceSound(x, y, z, volume);
        minecraft.method_1483().method_4873(currentSound);
    }

    private static void stopCurrent(class_310 minecraft) {
        if (currentSound != null) {
            minecraft.method_1483().method_4870(currentSound);
            currentSound = null;
            currentFaceId = null;
        }
    }

    private static final class SlippageAmbienceSound extends class_1101 {
        private SlippageAmbienceSound(double x, double y, double z, float volume) {
            super(ModSoundEvents.SLIPPAGE_AMBIENCE.get(), class_3419.field_15256, class_1113.method_43221());
            this.field_5439 = x;
            this.field_5450 = y;
            this.field_5449 = z;
            this.field_5442 = volume;
            this.field_18936 = false;
            this.field_5446 = true;
            this.field_5440 = class_1113.class_1114.field_5476;
        }

        private void update(double x, double y, double z, float volume) {
            this.field_5439 = x;
            this.field_5450 = y;
            this.field_5449 = z;
            this.field_5442 = volume;
        }

        /**
         * Left empty; position and volume change only through update(), driven from tick.
         */
        @Override
        public void method_16896() {
        }
    }
}
