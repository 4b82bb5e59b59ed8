/*
 * Defines the hooks each Dreamspace policy answers: whether it is scripted, which failsafes are
 * enabled, and what to do on a fatal fall, void damage, login, sleep or dimension change. Every
 * hook defaults to returning the player to origin. Three shared enum instances cover unscripted,
 * scripted and slippage-portal entries.
 */
package dev.dorrario.dreamshift.world;

import net.minecraft.class_1937;
import net.minecraft.class_3222;
import net.minecraft.class_5321;

/** Describes how the return failsafes should treat one Dreamspace. */
public interface DreamspaceReturnPolicy {
    /**
     * ALLOW lets the intercepted action go ahead, HANDLED blocks it without moving the player, and
     * RETURN_TO_ORIGIN blocks it and returns the player.
     */
    enum ScriptedAction {
        ALLOW,
        HANDLED,
        RETURN_TO_ORIGIN
    }

    boolean isScripted();

    /**
     * By default only unscripted policies run the random return timer.
     */
    default boolean randomReturnTimerEnabled() {
        return !isScripted();
    }

    /** Per-player variant; defaults to the player-independent setting. */
    default boolean randomReturnTimerEnabled(class_3222 player) {
        return randomReturnTimerEnabled();
    }

    default boolean fatalFallReturnEnabled() {
        return true;
    }

    default boolean voidDamageReturnEnabled() {
        return true;
    }

    /**
     * The fall and void hooks are called for every policy. DreamspaceReturnFailsafeManager calls
     * the login, sleep and dimension-change hooks only when isScripted is true and otherwise
     * returns the player directly.
     */
    default ScriptedAction onFatalFall(class_3222 player) {
        return ScriptedAction.RETURN_TO_ORIGIN;
    }

    default ScriptedAction onVoidDamage(class_3222 player) {
        return ScriptedAction.RETURN_TO_ORIGIN;
    }

    default ScriptedAction onLogin(class_3222 player) {
        return ScriptedAction.RETURN_TO_ORIGIN;
    }

    default ScriptedAction onSleepAttempt(class_3222 player) {
        return ScriptedAction.RETURN_TO_ORIGIN;
    }

    default ScriptedAction onDimensionChangeAttempt(
        class_3222 player,
        class_5321<class_1937> destination
    ) {
        return ScriptedAction.RETURN_TO_ORIGIN;
    }

    static DreamspaceReturnPolicy unscripted() {
        return StandardPolicy.UNSCRIPTED;
    }

    static DreamspaceReturnPolicy scripted() {
        return StandardPolicy.SCRIPTED;
    }

    static DreamspaceReturnPolicy slippagePortal() {
        return StandardPolicy.SLIPPAGE_PORTAL;
    }

    /**
     * Constants share the default hooks unless a constant body overrides them; scripted is fixed
     * per constant.
     */
    enum StandardPolicy implements DreamspaceReturnPolicy {
        UNSCRIPTED(false),
        SCRIPTED(true),
        /**
         * Slippage-portal entries keep the random return timer and allow dimension changes,
         * while sleep still returns the player.
         */
        SLIPPAGE_PORTAL(true) {
            // Overrides the base variant; the per-player variant delegates to it, so the timer
            // stays on despite scripted being true.
            @Override
            public boolean randomReturnTimerEnabled() {
                return true;
            }

            @Override
            public ScriptedAction onDimensionChangeAttempt(
                class_3222 player,
                class_5321<class_1937> destination
            ) {
                return ScriptedAction.ALLOW;
            }
        };

        private final boolean scripted;

        StandardPolicy(boolean scripted) {
            this.scripted = scripted;
        }

        @Override
        public boolean isScripted() {
            return scripted;
        }
    }
}
