package dev.dorrario.dreamshift.complex.stilllife.routine;

import dev.dorrario.dreamshift.complex.stilllife.AwarenessSystem;
import dev.dorrario.dreamshift.complex.stilllife.StillLifePersonality;
import dev.dorrario.dreamshift.entity.StillLifeEntity;

import net.minecraft.class_2487;
import net.minecraft.class_3218;

/**
 * One long-running Still Life behaviour, ticked by BehaviorScheduler until it stops reporting
 * RUNNING; save() and StillLifeRoutines.load carry it across a reload under its type().
 */
public interface StillLifeRoutine {
    String type();

    void begin(Context context);

    Result tick(Context context);

    class_2487 save();

    /**
     * Anything but RUNNING ends the routine.
     */
    enum Result {
        RUNNING,
        COMPLETE,
        FAILED
    }

    /** What a routine may read this tick; rebuilt every tick, so nothing in it is kept. */
    record Context(
            StillLifeEntity entity,
            class_3218 level,
            StillLifePersonality personality,
            double fidelity,
            boolean aggressive,
            String preferredItem,
            AwarenessSystem awareness
    ) {
        /**
         * Navigation speed multiplier for the routine's path requests. It follows the speeds
         * BehaviorScheduler sets: full speed once escalated, the same creeping pace while a player
         * is attentive, none while fixated, and otherwise a restless copy walks closer to full
         * speed than a calm one.
         */
        public double movementSpeed() {
            // Aggression or escalation overrides every temperament and awareness state.
            if (aggressive || awareness.state() == AwarenessSystem.State.ESCALATED) {
                return 1.0;
            }
            // Restlessness raises the base pace; e.g. restlessness 0.5 gives 0.8 + 0.1 = 0.9.
            double temperament = 0.8 + personality.restlessness() * 0.2;
            return switch (awareness.state()) {
                // At fidelity 0.5 and temperament 0.9 the attentive pace is (0.22 + 0.08) * 0.9 =
                // 0.27.
                case ATTENTIVE -> (0.22 + fidelity * 0.16) * temperament;
                case FIXATED -> 0.0;
                default -> temperament;
            };
        }
    }
}
