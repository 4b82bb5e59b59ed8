/*
 * Keeps at most one captured frame as a texture registered under TEXTURE_LOCATION, along with its
 * width and height. requestCapture only raises a flag. The next captureIfPending call clears that
 * flag and runs a single capture: it copies the main render target into an image, wraps the image
 * in a texture, registers it and records its size. isReady reports whether a texture is held.
 * release unregisters and closes the texture and zeroes the size, and it also runs when a capture
 * throws, so callers then see no snapshot.
 */
package dev.dorrario.dreamshift.client;

import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.config.DreamshiftConfig;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1060;
import net.minecraft.class_276;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Caches one frame of the game viewport as a dynamic texture, so a transition
 * can begin from the captured scene instead of a flat black mask.
 */
public final class DreamshiftTransitionSnapshot {

    public static final class_2960 TEXTURE_LOCATION = Dreamshift.id("transition_snapshot");

    /**
     * Set by requestCapture and cleared before each attempt and by release, so each request leads
     * to at most one capture attempt.
     */
    private static boolean capturePending;

    private static class_1043 dynamicTexture;

    /**
     * True only while captureNow has bound TEXTURE_LOCATION in the texture manager, so release
     * only unregisters what was registered here.
     */
    private static boolean registered;
    private static int snapshotWidth;
    private static int snapshotHeight;

    private DreamshiftTransitionSnapshot() {
    }

    public static void requestCapture() {
        capturePending = true;
    }

    public static boolean isCapturePending() {
        return capturePending;
    }

    public static boolean isReady() {
        return dynamicTexture != null;
    }

    public static int getWidth() {
        return snapshotWidth;
    }

    public static int getHeight() {
        return snapshotHeight;
    }

    public static void captureIfPending(class_310 minecraft) {
        if (!capturePending) {
            return;
        }

        // Cleared before capturing, so a capture that keeps failing is not retried on every later
        // call.
        capturePending = false;
        try {
            captureNow(minecraft);
        } catch (RuntimeException exception) {
            Dreamshift.LOGGER.warn("Dreamshift transition snapshot capture failed; falling back to black mask.",
                    exception);
            // Any earlier snapshot is still held when captureNow throws, and release drops it too,
            // so isReady turns false instead of leaving an older frame in place.
            release();
        }
    }

    public static void release() {
        capturePending = false;
        if (dynamicTexture != null) {
            if (registered) {
                try {
                    class_310.method_1551().method_1531().method_4615(TEXTURE_LOCATION);
                } catch (RuntimeException ignored) {
                    // Best-effort unregister; the texture is closed below regardless.
                }
                registered = false;
            }
            // Closed whether or not unregistering succeeded.
            dynamicTexture.close();
            dynamicTexture = null;
        }
        snapshotWidth = 0;
        snapshotHeight = 0;
    }

    private static void captureNow(class_310 minecraft) {
        // These early returns leave any previous snapshot, its size and isReady unchanged.
        if (minecraft == null || minecraft.field_1687 == null) {
            return;
        }

        class_276 mainTarget = minecraft.method_1522();
        if (mainTarget == null) {
            return;
        }

        int width = mainTarget.field_1482;
        int height = mainTarget.field_1481;
        if (width <= 0 || height <= 0) {
            return;
        }

        // The image belongs to this method until it is wrapped below; if any step before that
        // throws, the catch closes it and rethrows so captureIfPending can release.
        class_1011 image = new class_1011(width, height, false);
        try {
            mainTarget.method_35610();
            // The inner finally makes sure the call paired with method_35610 on mainTarget runs
            // even when method_4327 throws.
            try {
                image.method_4327(0, true);
            } finally {
                mainTarget.method_1242();
            }
            image.method_4319();
        } catch (RuntimeException exception) {
            image.close();
            throw exception;
        }

        // The old texture is closed only after the location has been re-registered to the new one,
        // so the location is never left pointing at a closed texture.
        class_1043 previous = dynamicTexture;
        dynamicTexture = new class_1043(image);
        snapshotWidth = width;
        snapshotHeight = height;

        class_1060 textureManager = minecraft.method_1531();
        textureManager.method_4616(TEXTURE_LOCATION, dynamicTexture);
        registered = true;

        if (previous != null) {
            previous.close();
        }

        // Logs only when the config flag and the logger's debug level both allow it.
        if (DreamshiftConfig.get().enableDebugLogging && Dreamshift.LOGGER.isDebugEnabled()) {
            Dreamshift.LOGGER.debug("Dreamshift transition snapshot captured at {}x{}.", width, height);
        }
    }
}
