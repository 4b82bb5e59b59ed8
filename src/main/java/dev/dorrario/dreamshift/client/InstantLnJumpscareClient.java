/*
 * Plays a timed jumpscare overlay on the client, driven by the server. Start and stop packets set
 * or clear one shared session, and tick ends that session once its length in level time has
 * passed. After the impact offset, render turns the time since impact into a source frame at 1.5
 * frames per tick and maps that frame to a VisualPhase. Each phase draws the face texture, flat
 * fills, or tinted and blended copies of a screenshot taken on the first drawn frame. The session
 * fields and the snapshot texture are static, so at most one session is active, and every new
 * start or clear frees the previous snapshot.
 */
package dev.dorrario.dreamshift.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.architectury.networking.NetworkManager;
import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;

import java.lang.ref.WeakReference;
import java.util.UUID;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1937;
import net.minecraft.class_276;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_5321;
import net.minecraft.class_7924;

public final class InstantLnJumpscareClient {
    private static final class_2960 FACE_TEXTURE = Dreamshift.id("textures/entity/instant_ln_observer.png");
    private static final class_2960 SMILE_TEXTURE = Dreamshift.id("textures/gui/instant_ln_smile.png");
    private static final class_2960 IMPACT_SNAPSHOT_TEXTURE = Dreamshift.id("instant_ln_impact_snapshot");

    /**
     * Face and hat regions of a 64x64 skin texture, each 8 pixels square; renderFace scales that
     * 8-pixel region up to the requested size.
     */
    static final int FACE_U = 8;
    static final int FACE_V = 8;
    static final int HAT_U = 40;
    static final int HAT_V = 8;
    static final int FACE_SIZE = 8;
    static final int SKIN_SIZE = 64;
    /**
     * Only the ratio of these two numbers is used, to size the smile in the letterbox phase.
     */
    private static final int SMILE_WIDTH = 240;
    private static final int SMILE_HEIGHT = 140;
    /**
     * Source frames advance 1.5 per game tick, so 20 ticks after impact is frame 30.
     */
    private static final double SOURCE_FRAMES_PER_TICK = 1.5;

    /**
     * A null sessionId means no jumpscare is active, and render and tick both return early on it.
     */
    private static UUID sessionId;
    private static class_5321<class_1937> dimension;
    private static long startGameTime = Long.MIN_VALUE;
    /**
     * Newest start time accepted for latestAcceptedLevel; older starts for the same level are
     * dropped. The level is held through a weak reference so it can still be freed.
     */
    private static long latestAcceptedStartGameTime = Long.MIN_VALUE;
    private static WeakReference<class_1937> latestAcceptedLevel = new WeakReference<>(null);
    private static int durationTicks;
    private static int impactOffsetTicks;

    private static class_1043 impactSnapshot;
    private static boolean snapshotRegistered;

    private InstantLnJumpscareClient() {
    }

    public static void registerPacketHandlers() {
        // Each handler reads every field at once and passes only the read values to start or stop,
        // which then run later through context.queue.
        NetworkManager.registerReceiver(NetworkManager.s2c(), DreamshiftNetwork.INSTANT_LN_JUMPSCARE_START, (buf, context) -> {
            var startSessionId = buf.method_10790();
            var startDimension = class_5321.method_29179(class_7924.field_41223, buf.method_10810());
            var startGame = buf.readLong();
            var duration = buf.method_10816();
            var impact = buf.method_10816();
            context.queue(() -> start(class_310.method_1551(), startSessionId, startDimension, startGame, duration, impact));
        });
        NetworkManager.registerReceiver(NetworkManager.s2c(), DreamshiftNetwork.INSTANT_LN_JUMPSCARE_STOP, (buf, context) -> {
            var stopSessionId = buf.method_10790();
            context.queue(() -> stop(stopSessionId));
        });
    }

    private static void start(
        class_310 minecraft,
        UUID incomingSessionId,
        class_5321<class_1937> incomingDimension,
        long incomingStartGameTime,
        int incomingDurationTicks,
        int incomingImpactOffsetTicks
    ) {
        // A start for another dimension, or one that arrives with no level loaded, is dropped
        // rather than stored.
        if (minecraft.field_1687 == null
            || !minecraft.field_1687.method_27983().equals(incomingDimension)) {
            return;
        }
        // The ordering guard only applies within one level object, so after a world change a lower
        // start time is still accepted.
        if (latestAcceptedLevel.get() != minecraft.field_1687) {
            latestAcceptedStartGameTime = Long.MIN_VALUE;
        }
        // Equal start times pass, so they replace the session. For example, after 1200 is
        // accepted, a start at 1199 is ignored but 1200 or 1250 is taken.
        if (incomingStartGameTime < latestAcceptedStartGameTime) {
            return;
        }

        // The old snapshot is freed so the new session captures its own impact frame.
        releaseSnapshot();
        latestAcceptedStartGameTime = incomingStartGameTime;
        latestAcceptedLevel = new WeakReference<>(minecraft.field_1687);
        sessionId = incomingSessionId;
        dimension = incomingDimension;
        startGameTime = incomingStartGameTime;
        // Length is at least 1 tick, and impact is clamped into 1..durationTicks; for example,
        // duration 0 with impact 5 becomes duration 1 and impact 1.
        durationTicks = Math.max(1, incomingDurationTicks);
        impactOffsetTicks = Math.max(1, Math.min(incomingImpactOffsetTicks, durationTicks));
    }

    private static void stop(UUID incomingSessionId) {
        // Stops for any other session id are ignored, so a late stop for a replaced session leaves
        // the newer one running.
        if (incomingSessionId.equals(sessionId)) {
            clearActive();
        }
    }

    public static void tick(class_310 minecraft) {
        if (sessionId == null) {
            return;
        }
        // Losing the level or the player ends the session and frees the snapshot.
        if (minecraft.field_1687 == null || minecraft.field_1724 == null) {
            clearActive();
            return;
        }
        // Counts whole ticks; for example, start 1000 with duration 40 is cleared at level time
        // 1040.
        if (minecraft.field_1687.method_8510() - startGameTime >= durationTicks) {
            clearActive();
        }
    }

    public static void render(class_332 guiGraphics) {
        var minecraft = class_310.method_1551();
        if (sessionId == null || minecraft.field_1687 == null || dimension == null) {
            return;
        }
        // Adds the fraction from method_1488 to the whole-tick difference so frames change between
        // ticks. A negative result means the start time is still ahead.
        double elapsed = minecraft.field_1687.method_8510() - startGameTime + minecraft.method_1488();
        if (elapsed < 0.0 || elapsed >= durationTicks) {
            return;
        }
        double sinceImpact = elapsed - impactOffsetTicks;
        if (sinceImpact < 0.0) {
            // Nothing is drawn before the impact tick.
            return;
        }
        // Runs on every drawn frame but does nothing once a snapshot exists, so it captures the
        // first frame at or after impact that succeeds.
        captureImpactFrame(minecraft);
        int width = guiGraphics.method_51421();
        int height = guiGraphics.method_51443();
        // For example, sinceImpact 2.0 gives frame 3, which is MEDIUM_FACE_WHITE.
        int sourceFrame = sourceFrame(sinceImpact);
        switch (visualPhase(sourceFrame)) {
            case WHITE_FLASH -> guiGraphics.method_25294(0, 0, width, height, 0xE8FFFFFF);
            case MEDIUM_FACE_WHITE -> {
                guiGraphics.method_25294(0, 0, width, height, 0xE8FFFFFF);
                renderFace(guiGraphics, width, height, mediumFaceSize(width, height), sourceFrame);
            }
            case MEDIUM_FACE_DARK -> {
                guiGraphics.method_25294(0, 0, width, height, 0x68000000);
                renderFace(guiGraphics, width, height, mediumFaceSize(width, height), sourceFrame);
            }
            case EXTREME_FACE -> {
                // Frames 7 and 8 get the lighter backdrop. The face grows from 1.05 to 2.70 times
                // the larger screen side, so it is always bigger than the screen.
                int backdrop = sourceFrame == 7 || sourceFrame == 8 ? 0xFFF2F2F2 : 0xFFB5B5B5;
                guiGraphics.method_25294(0, 0, width, height, backdrop);
                int size = (int) Math.ceil(Math.max(width, height) * faceScaleForSourceFrame(sourceFrame));
                renderFace(guiGraphics, width, height, size, sourceFrame);
            }
            case LETTERBOX_FACE -> renderLetterboxFace(guiGraphics, width, height, sourceFrame);
            case LIVE_WORLD_DARKEN -> {
                // Fades in over frames 16 to 22: frame 16 gives alpha 0, frame 19 gives 75 and
                // frame 22 gives 150. The alpha is shifted into the top byte of a black color.
                int alpha = (int) Math.round(150.0 * (sourceFrame - 16) / 6.0);
                guiGraphics.method_25294(0, 0, width, height, Math.min(150, alpha) << 24);
            }
            case BLACK -> guiGraphics.method_25294(0, 0, width, height, 0xFF000000);
            case GRAY -> guiGraphics.method_25294(0, 0, width, height, 0xFFAAAAAA);
            case INVERTED -> renderInvertedSnapshot(guiGraphics, width, height, false);
            case DARK_INVERTED -> renderInvertedSnapshot(guiGraphics, width, height, true);
            case RGB_CORRUPT -> renderRgbCorruption(guiGraphics, width, height);
            case LIVE_WORLD -> {
                // The live world stays visible without an overlay.
            }
        }
        // renderSnapshot leaves a tint in the shader color, so it is reset to white for later
        // drawing.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    static int sourceFrame(double sinceImpactTicks) {
        // The floor and max(0) keep the frame a whole number from 0 up; for example, 0.9 ticks
        // gives frame 1.
        return Math.max(0, (int) Math.floor(sinceImpactTicks * SOURCE_FRAMES_PER_TICK));
    }

    /**
     * Frames 0 and 1 flash white, 2 shows the world, 3 to 5 alternate medium faces, 6 to 12 grow
     * the face, 13 to 15 letterbox it and 16 to 22 darken. Frames 27 to 32 cycle gray, inverted
     * and color-split snapshot effects, while 23 to 26 and every frame from 33 on fall to BLACK.
     */
    static VisualPhase visualPhase(int sourceFrame) {
        if (sourceFrame <= 1) return VisualPhase.WHITE_FLASH;
        return switch (sourceFrame) {
            case 2 -> VisualPhase.LIVE_WORLD;
            case 3, 5 -> VisualPhase.MEDIUM_FACE_WHITE;
            case 4 -> VisualPhase.MEDIUM_FACE_DARK;
            case 6, 7, 8, 9, 10, 11, 12 -> VisualPhase.EXTREME_FACE;
            case 13, 14, 15 -> VisualPhase.LETTERBOX_FACE;
            case 16, 17, 18, 19, 20, 21, 22 -> VisualPhase.LIVE_WORLD_DARKEN;
            case 27, 29, 31 -> VisualPhase.GRAY;
            case 28 -> VisualPhase.INVERTED;
            case 30 -> VisualPhase.DARK_INVERTED;
            case 32 -> VisualPhase.RGB_CORRUPT;
            default -> VisualPhase.BLACK;
        };
    }

    static boolean showsSmileText(int sourceFrame) {
        return sourceFrame == 15;
    }

    /**
     * Frame 12, and any frame outside 6..11, uses the default of 2.70.
     */
    static double faceScaleForSourceFrame(int sourceFrame) {
        return switch (sourceFrame) {
            case 6 -> 1.05;
            case 7 -> 1.25;
            case 8 -> 1.50;
            case 9 -> 1.80;
            case 10 -> 2.10;
            case 11 -> 2.40;
            default -> 2.70;
        };
    }

    private static int mediumFaceSize(int width, int height) {
        // Bounded by 46% of the width and 62% of the height, and never below 8. For example,
        // 854x480 gives min(392.84, 297.6), rounded up to 298.
        return Math.max(8, (int) Math.ceil(Math.min(width * 0.46, height * 0.62)));
    }

    private static void renderFace(class_332 guiGraphics, int width, int height, int faceSize, int sourceFrame) {
        // Different multipliers give separate x and y offsets in -3..3; for example, frame 3 gives
        // x = 111 mod 7 − 3 = 3 and y = 159 mod 7 − 3 = 2.
        int jitterX = frameJitter(sourceFrame, 37);
        int jitterY = frameJitter(sourceFrame, 53);
        // The translation and scale are pushed and popped so they do not leak into later drawing.
        // The face is centered horizontally, with its center at 44% of the height.
        guiGraphics.method_51448().method_22903();
        guiGraphics.method_51448().method_22904(
            width * 0.5 - faceSize * 0.5 + jitterX,
            height * 0.44 - faceSize * 0.5 + jitterY,
            0.0
        );
        float scale = faceSize / (float) FACE_SIZE;
        guiGraphics.method_51448().method_22905(scale, scale, 1.0F);
        guiGraphics.method_25290(FACE_TEXTURE, 0, 0, FACE_U, FACE_V, FACE_SIZE, FACE_SIZE, SKIN_SIZE, SKIN_SIZE);
        // Hat layer of the skin, drawn over the face.
        guiGraphics.method_25290(FACE_TEXTURE, 0, 0, HAT_U, HAT_V, FACE_SIZE, FACE_SIZE, SKIN_SIZE, SKIN_SIZE);
        guiGraphics.method_51448().method_22909();
    }

    private static void renderLetterboxFace(class_332 guiGraphics, int width, int height, int sourceFrame) {
        // The band spans 18% to 75% of the height; for example, height 480 gives rows 86 to 360.
        int bandTop = (int) Math.floor(height * 0.18);
        int bandBottom = (int) Math.ceil(height * 0.75);
        guiGraphics.method_25294(0, 0, width, height, 0xFF000000);
        // Drawing between method_44379 and method_44380 is clipped to the band, so the full-width
        // face shows only its middle strip.
        guiGraphics.method_44379(0, bandTop, width, bandBottom);
        guiGraphics.method_25294(0, bandTop, width, bandBottom, 0xFFD0D0D0);

        int faceSize = Math.max(width, bandBottom - bandTop);
        renderFace(guiGraphics, width, height, faceSize, sourceFrame);
        guiGraphics.method_44380();

        if (showsSmileText(sourceFrame)) {
            // The smile is at least 80 wide and keeps the 240:140 ratio, with a 32-pixel floor on
            // height. For example, width 854 gives 274x159 at x 290, y 206, after integer
            // division.
            int textWidth = Math.max(80, (int) Math.ceil(width * 0.32));
            int textHeight = Math.max(32, textWidth * SMILE_HEIGHT / SMILE_WIDTH);
            int textX = (width - textWidth) / 2;
            int textY = (int) Math.round(height * 0.43);
            guiGraphics.method_25290(SMILE_TEXTURE, textX, textY, 0.0F, 0.0F, textWidth, textHeight, textWidth, textHeight);
        }
    }

    private static void renderInvertedSnapshot(class_332 guiGraphics, int width, int height, boolean dark) {
        renderSnapshot(guiGraphics, width, height, 0, 1.0F, 1.0F, 1.0F);
        // Flushes queued draws so the snapshot is drawn before the blend function changes.
        guiGraphics.method_51452();
        RenderSystem.enableBlend();
        // With ONE_MINUS_DST_COLOR and ZERO, a white fill writes 1 minus the destination, which
        // inverts the snapshot's colors.
        RenderSystem.blendFunc(GlStateManager.class_4535.ONE_MINUS_DST_COLOR, GlStateManager.class_4534.ZERO);
        guiGraphics.method_25294(0, 0, width, height, 0xFFFFFFFF);
        guiGraphics.method_51452();
        RenderSystem.defaultBlendFunc();
        if (dark) {
            guiGraphics.method_25294(0, 0, width, height, 0xA8000000);
        }
    }

    private static void renderRgbCorruption(class_332 guiGraphics, int width, int height) {
        // Additive ONE, ONE blending over black sums three copies: red shifted 4 pixels left,
        // green in place, and blue with a little green shifted 4 pixels right. Without a snapshot
        // each copy is a black fill, so the screen stays black.
        guiGraphics.method_25294(0, 0, width, height, 0xFF000000);
        guiGraphics.method_51452();
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.class_4535.ONE, GlStateManager.class_4534.ONE);
        renderSnapshot(guiGraphics, width, height, -4, 1.0F, 0.0F, 0.0F);
        guiGraphics.method_51452();
        renderSnapshot(guiGraphics, width, height, 0, 0.0F, 1.0F, 0.0F);
        guiGraphics.method_51452();
        renderSnapshot(guiGraphics, width, height, 4, 0.0F, 0.25F, 1.0F);
        guiGraphics.method_51452();
        RenderSystem.defaultBlendFunc();
    }

    private static void renderSnapshot(
        class_332 guiGraphics,
        int width,
        int height,
        int xOffset,
        float red,
        float green,
        float blue
    ) {
        if (impactSnapshot == null) {
            // Without a captured frame, fall back to black.
            guiGraphics.method_25294(0, 0, width, height, 0xFF000000);
            return;
        }
        RenderSystem.setShaderColor(red, green, blue, 1.0F);
        // The texture size is given as the screen size, so the whole snapshot is stretched over
        // the screen whatever its pixel size.
        guiGraphics.method_25290(IMPACT_SNAPSHOT_TEXTURE, xOffset, 0, 0.0F, 0.0F, width, height, width, height);
    }

    private static int frameJitter(int sourceFrame, int multiplier) {
        return Math.floorMod(sourceFrame * multiplier, 7) - 3;
    }

    private static void captureImpactFrame(class_310 minecraft) {
        if (impactSnapshot != null) {
            return;
        }
        class_276 mainTarget = minecraft.method_1522();
        // A missing or zero-sized target is skipped. impactSnapshot stays null, so the next frame
        // tries again.
        if (mainTarget == null || mainTarget.field_1482 <= 0 || mainTarget.field_1481 <= 0) {
            return;
        }

        class_1011 image = new class_1011(mainTarget.field_1482, mainTarget.field_1481, false);
        try {
            mainTarget.method_35610();
            try {
                image.method_4327(0, true);
            } finally {
                // In finally, so method_1242 follows method_35610 even when the read throws.
                mainTarget.method_1242();
            }
            image.method_4319();
        } catch (RuntimeException exception) {
            image.close();
            Dreamshift.LOGGER.warn("Instant LN impact snapshot capture failed.", exception);
            return;
        }

        impactSnapshot = new class_1043(image);
        // Registering under IMPACT_SNAPSHOT_TEXTURE lets renderSnapshot draw it by id, and
        // snapshotRegistered tells releaseSnapshot to unregister it.
        minecraft.method_1531().method_4616(IMPACT_SNAPSHOT_TEXTURE, impactSnapshot);
        snapshotRegistered = true;
    }

    /**
     * Resets every session field to its inactive value and frees the snapshot; called on a
     * matching stop, on timeout and when the level or player is gone.
     */
    private static void clearActive() {
        sessionId = null;
        dimension = null;
        startGameTime = Long.MIN_VALUE;
        durationTicks = 0;
        impactOffsetTicks = 0;
        releaseSnapshot();
    }

    private static void releaseSnapshot() {
        if (impactSnapshot == null) return;
        // Unregistering comes before close. If method_4615 throws, the flag is still cleared and
        // the snapshot still closed.
        if (snapshotRegistered) {
            try {
                class_310.method_1551().method_1531().method_4615(IMPACT_SNAPSHOT_TEXTURE);
            } catch (RuntimeException ignored) {
                // Failures while unregistering the texture are ignored.
            }
            snapshotRegistered = false;
        }
        impactSnapshot.close();
        impactSnapshot = null;
    }

    /**
     * Each effect that visualPhase can pick for a source frame; render has one case for each.
     */
    enum VisualPhase {
        WHITE_FLASH,
        LIVE_WORLD,
        MEDIUM_FACE_WHITE,
        MEDIUM_FACE_DARK,
        EXTREME_FACE,
        LETTERBOX_FACE,
        LIVE_WORLD_DARKEN,
        BLACK,
        GRAY,
        INVERTED,
        DARK_INVERTED,
        RGB_CORRUPT
    }
}
