/*
 * Holds the state of a single client transition in static fields. start runs on
 * TRANSITION_MASK_START, end on TRANSITION_MASK_END, and tick once per client tick. start resets
 * every field, picks the visual and either requests a snapshot capture or starts the glitch clock
 * and sound; end only records the request. tick waits until the end request and arrival readiness
 * both hold, starts a timed slide-out, and clears everything when the slide finishes, or after 200
 * ticks in any case. The getters turn wall-clock milliseconds into eased progress values for
 * drawing code.
 */
package dev.dorrario.dreamshift.client;

import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.registry.ModSoundEvents;
import dev.dorrario.dreamshift.slip.DreamshiftTransitionVisual;

import net.minecraft.class_1109;
import net.minecraft.class_156;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_434;
import net.minecraft.class_435;
import net.minecraft.class_437;
import net.minecraft.class_5321;
import net.minecraft.class_746;

public final class DreamshiftTransitionMaskState {
    /**
     * Counted from start, covering both the wait and the exit slide; once reached, clear runs even
     * if end never arrived or the slide is still running.
     */
    private static final int MAX_ACTIVE_TICKS = 200;

    private static boolean active;
    private static boolean endRequested;
    /**
     * Makes the first readiness check return false, which delays the exit by at least one tick
     * after end.
     */
    private static boolean readyCheckArmed;
    private static boolean overlayRendered;
    private static int activeTicks;
    /**
     * Wall-clock start times in milliseconds; 0 means that phase has not begun, and every getter
     * checks for 0 before computing progress.
     */
    private static long glitchStartedAtMillis;
    private static long glitchArrivalStartedAtMillis;
    private static long exitStartedAtMillis;
    /**
     * One cached screen instance, compared by identity in isMaskScreen and dropped on clear.
     */
    private static DreamshiftTransitionMaskScreen maskScreen;
    private static class_5321<class_1937> lastLevel;
    private static DreamshiftTransitionVisual visual = DreamshiftTransitionVisual.MASK;

    private DreamshiftTransitionMaskState() {
    }

    public static boolean isMaskActive() {
        return active;
    }

    public static boolean isGlitchActive() {
        return active && visual == DreamshiftTransitionVisual.GLITCH;
    }

    public static float getGlitchIntensity() {
        if (!isGlitchActive()) {
            return 0.0F;
        }

        // The attack ramps in over 0.12 s with an ease-out cubic: at 0.06 s, progress 0.5 gives 1
        // - 0.5^3 = 0.875. During the exit it is scaled down by the eased exit progress and
        // reaches 0 when the slide completes.
        float attackProgress = Math.min(1.0F, getGlitchElapsedSeconds() / 0.12F);
        float attack = 1.0F - (float) Math.pow(1.0F - attackProgress, 3.0);
        if (exitStartedAtMillis == 0L) {
            return attack;
        }
        return attack * (1.0F - getEasedExitProgress());
    }

    public static float getGlitchElapsedSeconds() {
        if (!isGlitchActive() || glitchStartedAtMillis == 0L) {
            return 0.0F;
        }
        return Math.max(0.0F, (class_156.method_658() - glitchStartedAtMillis) / 1000.0F);
    }

    public static float getGlitchArrivalProgress() {
        if (!isGlitchActive() || glitchArrivalStartedAtMillis == 0L) {
            return 0.0F;
        }
        // The arrival ramps over 450 ms from the first end request, clamped to 0..1 and using the
        // same ease-out cubic; at 225 ms it gives 0.875.
        float progress = Math.min(1.0F, Math.max(0.0F, (class_156.method_658() - glitchArrivalStartedAtMillis) / 450.0F));
        return 1.0F - (float) Math.pow(1.0F - progress, 3.0);
    }

    public static boolean isExiting() {
        return active && exitStartedAtMillis != 0L;
    }

    public static float getEasedExitProgress() {
        if (exitStartedAtMillis == 0L) {
            return 0.0F;
        }
        long durationMillis = DreamshiftConfig.get().transitionMaskExitSlideDurationMillis;
        // A non-positive duration makes the exit instant: progress is 1 at once, and the next tick
        // clears.
        if (durationMillis <= 0L) {
            return 1.0F;
        }
        long elapsed = class_156.method_658() - exitStartedAtMillis;
        // Covers the millisecond in which beginExit ran.
        if (elapsed <= 0L) {
            return 0.0F;
        }
        if (elapsed >= durationMillis) {
            return 1.0F;
        }
        float t = elapsed / (float) durationMillis;
        return easeInOutCubic(t);
    }

    public static int getSlideOffsetPx(int screenHeight) {
        if (exitStartedAtMillis == 0L) {
            return 0;
        }
        // Rounded up, so height 240 at progress 0.3 gives ceil(72.0) = 72 and offset -72; the
        // negative value moves the mask up.
        return -(int) Math.ceil(screenHeight * getEasedExitProgress());
    }

    public static class_437 replaceVanillaTransferScreen(class_437 screen) {
        if (!active) {
            return screen;
        }
        // Only class_434 and class_435 screens are swapped, always for the same cached mask
        // screen; any other screen, including null, passes through.
        if (!(screen instanceof class_434) && !(screen instanceof class_435)) {
            return screen;
        }
        return getOrCreateMaskScreen();
    }

    /**
     * Calling start while a transition is active restarts the whole state, including the timeout
     * count.
     */
    public static void start(class_310 minecraft, DreamshiftTransitionVisual requestedVisual) {
        active = true;
        endRequested = false;
        readyCheckArmed = false;
        overlayRendered = false;
        activeTicks = 0;
        glitchStartedAtMillis = 0L;
        glitchArrivalStartedAtMillis = 0L;
        exitStartedAtMillis = 0L;
        // Recorded so that updateObservedLevel can log the first dimension change.
        lastLevel = minecraft.field_1687 == null ? null : minecraft.field_1687.method_27983();
        visual = requestedVisual == null ? DreamshiftTransitionVisual.MASK : requestedVisual;

        DreamshiftGlitchEffect.reset();
        // The glitch visual releases any earlier snapshot, because the overlay draws none for it;
        // other visuals request a new capture, and the overlay shows it once isReady is true.
        if (visual == DreamshiftTransitionVisual.GLITCH) {
            glitchStartedAtMillis = class_156.method_658();
            DreamshiftTransitionSnapshot.release();
            minecraft.method_1483().method_4873(
                    class_1109.method_4757(ModSoundEvents.GLITCH_TRANSFER.get(), 1.0F, 1.0F));
        } else {
            DreamshiftTransitionSnapshot.requestCapture();
        }
        logDebug("Client received Dreamshift {} transition_start; transition visual is active.", visual);

        // A transfer screen already open when start arrives is swapped at once; later ones are
        // swapped only where replaceVanillaTransferScreen is called.
        if (minecraft.field_1755 instanceof class_434 || minecraft.field_1755 instanceof class_435) {
            minecraft.method_1507(getOrCreateMaskScreen());
        }
    }

    public static void end(class_310 minecraft) {
        // Ignored when no transition is active, so a late or duplicate end cannot begin an exit;
        // the arrival time is set only on the first end.
        if (!active) {
            return;
        }
        endRequested = true;
        if (isGlitchActive() && glitchArrivalStartedAtMillis == 0L) {
            glitchArrivalStartedAtMillis = class_156.method_658();
        }
        logDebug("Client received Dreamshift transition mask_end; waiting for arrival readiness before clearing.");
    }

    public static void tick(class_310 minecraft) {
        if (!active) {
            return;
        }

        // The count rises before the limit check, so clear runs on the 200th tick after start.
        activeTicks++;
        if (activeTicks >= MAX_ACTIVE_TICKS) {
            logDebug("Client Dreamshift transition mask timed out after {} tick(s); clearing fallback mask.", activeTicks);
            clear(minecraft, "timeout");
            return;
        }

        updateObservedLevel(minecraft);

        // Waiting phase: the exit begins only once end was requested and isReadyToClear agrees.
        if (exitStartedAtMillis == 0L) {
            if (endRequested && isReadyToClear(minecraft)) {
                beginExit(minecraft);
            }
            return;
        }

        // Exit phase: clears on the first tick at which the eased progress reaches 1.
        if (getEasedExitProgress() >= 1.0F) {
            clear(minecraft, "exit slide complete");
        }
    }

    public static boolean isMaskScreen(class_437 screen) {
        return screen != null && screen == maskScreen;
    }

    public static void onOverlayRendered() {
        if (!active || overlayRendered) {
            return;
        }
        overlayRendered = true;
        logDebug("Client rendered Dreamshift transition overlay above the current screen/UI.");
    }

    private static DreamshiftTransitionMaskScreen getOrCreateMaskScreen() {
        if (maskScreen == null) {
            maskScreen = new DreamshiftTransitionMaskScreen();
        }
        return maskScreen;
    }

    private static void beginExit(class_310 minecraft) {
        exitStartedAtMillis = class_156.method_658();
        // The mask screen is closed only if it is the one being shown, so any other screen stays
        // open during the slide.
        if (isMaskScreen(minecraft.field_1755)) {
            minecraft.method_1507(null);
        }
        logDebug("Client beginning Dreamshift transition slide-out over {} ms.",
                DreamshiftConfig.get().transitionMaskExitSlideDurationMillis);
    }

    private static void clear(class_310 minecraft, String reason) {
        active = false;
        endRequested = false;
        readyCheckArmed = false;
        overlayRendered = false;
        activeTicks = 0;
        glitchStartedAtMillis = 0L;
        glitchArrivalStartedAtMillis = 0L;
        exitStartedAtMillis = 0L;
        lastLevel = null;
        visual = DreamshiftTransitionVisual.MASK;
        if (isMaskScreen(minecraft.field_1755)) {
            minecraft.method_1507(null);
        }
        // Dropping the cached screen makes the next start create a new one.
        maskScreen = null;
        DreamshiftGlitchEffect.release();
        DreamshiftTransitionSnapshot.release();
        logDebug("Client cleared Dreamshift transition mask: {}.", reason);
    }

    private static float easeInOutCubic(float t) {
        if (t < 0.5F) {
            // At t 0.25 this gives 0.0625; at t 0.75, f is 0.5 and the result is 1 - 0.125/2 =
            // 0.9375. Both halves meet at 0.5 for t 0.5.
            return 4.0F * t * t * t;
        }
        float f = (-2.0F * t) + 2.0F;
        return 1.0F - (f * f * f / 2.0F);
    }

    private static void updateObservedLevel(class_310 minecraft) {
        if (minecraft.field_1687 == null) {
            return;
        }
        class_5321<class_1937> currentLevel = minecraft.field_1687.method_27983();
        // This only logs; lastLevel feeds no other decision.
        if (lastLevel != null && !lastLevel.equals(currentLevel)) {
            logDebug("Client entered {} while Dreamshift transition mask was active.", currentLevel.method_29177());
        }
        lastLevel = currentLevel;
    }

    private static boolean isReadyToClear(class_310 minecraft) {
        // The first call after arming returns false, so readiness is checked no earlier than the
        // following tick.
        if (!readyCheckArmed) {
            readyCheckArmed = true;
            return false;
        }

        // The player and level fields below are read only after this check passes.
        if (!DreamshiftClientReady.isMinecraftReady(minecraft)) {
            return false;
        }

        class_746 player = minecraft.field_1724;
        class_2338 playerPos = player.method_24515();
        boolean outsideBuildHeight = minecraft.field_1687.method_31601(playerPos.method_10264());
        // Any one of the four conditions is enough to begin the exit; the build-height test uses
        // the Y of the player's method_24515 position.
        return outsideBuildHeight
                || minecraft.field_1769.method_40050(playerPos)
                || player.method_7325()
                || !player.method_5805();
    }

    private static void logDebug(String message, Object... args) {
        // Callers still build the argument array even when nothing is logged.
        if (DreamshiftConfig.get().enableDebugLogging && Dreamshift.LOGGER.isDebugEnabled()) {
            Dreamshift.LOGGER.debug(message, args);
        }
    }
}
