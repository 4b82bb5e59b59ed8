/*
 * Classifies how aware a still-life entity is of nearby players, from oblivious up to fixated, by
 * sampling the nearest eligible player on each tick call. That nearest player becomes the focus
 * whether or not they are looking. The state then depends on proximity, the player's view cone and
 * line of sight, and accumulated attention weighed against personality and memory fidelity. focus
 * turns the stored UUID back into an online player for AggressionEscalation, and save and load
 * persist the state machine.
 */
package dev.dorrario.dreamshift.complex.stilllife;

import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.entity.StillLifeEntity;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;

public final class AwarenessSystem {
    /**
     * Each tick call adds or removes this many ticks from the counters, so one call counts as a
     * five-tick sample.
     */
    private static final int SAMPLE_INTERVAL = 5;

    private State state = State.OBLIVIOUS;
    private UUID focusPlayer;
    private int attentiveTicks;
    private int absentTicks;

    public void tick(
        StillLifeEntity entity,
        class_3218 serverLevel,
        StillLifePersonality personality,
        double memoryFidelity,
        boolean hostile
    ) {
        // Hostility overrides sampling entirely and leaves the focus and the attention counter
        // untouched.
        if (hostile) {
            state = State.ESCALATED;
            absentTicks = 0;
            return;
        }

        DreamshiftConfig config = DreamshiftConfig.get();
        double detection = config.stillLifeObservationDistance;
        class_238 area = entity.method_5829().method_1014(detection);
        // Candidates must lie in the entity's bounding box grown by the observation distance and
        // must pass all three player predicates.
        List<class_3222> candidates = serverLevel.method_8390(
            class_3222.class,
            area,
            player -> player.method_5805() && !player.method_7325() && !player.method_5767()
        );
        class_3222 nearest = candidates.stream()
            .min(Comparator.comparingDouble(entity::method_5858))
            .orElse(null);
        if (nearest == null) {
            focusPlayer = null;
            absentTicks += SAMPLE_INTERVAL;
            attentiveTicks = Math.max(0, attentiveTicks - SAMPLE_INTERVAL * 2);
            // Empty samples hold PERIPHERAL until absentTicks reaches 20 (four empty calls in a
            // row), then fall to OBLIVIOUS, and an entity that is already oblivious stays so. An
            // ESCALATED entity with no candidates also drops to PERIPHERAL here.
            state = absentTicks >= 20 || state == State.OBLIVIOUS ? State.OBLIVIOUS : State.PERIPHERAL;
            return;
        }

        focusPlayer = nearest.method_5667();
        absentTicks = 0;
        // A method_5858 value of at most 36 counts as near and engages attention even when the
        // player is not looking.
        boolean near = entity.method_5858(nearest) <= 36.0D;
        boolean seen = isLookingAt(nearest, entity, config.stillLifeViewCone, detection);
        // A player who is present but not engaged makes attention decay at half the rate of an
        // empty sample.
        if (!near && !seen) {
            attentiveTicks = Math.max(0, attentiveTicks - SAMPLE_INTERVAL);
            state = State.PERIPHERAL;
            return;
        }

        attentiveTicks += SAMPLE_INTERVAL;
        double fixationScore = personality.restlessness() * 0.45D + memoryFidelity * 0.55D;
        // For example, restlessness 0.5 and fidelity 0.8 give 0.225 + 0.44 = 0.665 and a delay of
        // 20 + 53 = 73. Starting from zero, FIXATED arrives on the fifteenth engaged call
        // (attentiveTicks 75). The delay ranges from 20 to 100.
        int fixationDelay = 20 + (int) Math.round(fixationScore * 80.0D);
        state = attentiveTicks >= fixationDelay ? State.FIXATED : State.ATTENTIVE;
    }

    private static boolean isLookingAt(
        class_3222 player,
        StillLifeEntity entity,
        double viewConeDegrees,
        double maxDistance
    ) {
        class_243 toEntity = entity.method_33571().method_1020(player.method_33571());
        double distanceSqr = toEntity.method_1027();
        // A near-zero vector, which could not be normalised, is rejected, as is anything beyond
        // maxDistance.
        if (distanceSqr < 1.0E-6D || distanceSqr > maxDistance * maxDistance) {
            return false;
        }
        // The cone is held to 1–179 degrees and then halved. For example, 90 gives cos 45° ≈
        // 0.707, so the dot product with the direction to the entity must reach that, and
        // method_6057 must also pass.
        double requiredDot = Math.cos(Math.toRadians(class_3532.method_15350(viewConeDegrees, 1.0D, 179.0D) * 0.5D));
        class_243 view = player.method_5828(1.0F);
        return view.method_1026(toEntity.method_1029()) >= requiredDot && player.method_6057(entity);
    }

    public Optional<class_3222> focus(class_3218 serverLevel) {
        // The result is empty when there is no focus or when the UUID is not found in the server's
        // player list.
        return focusPlayer == null
            ? Optional.empty()
            : Optional.ofNullable(serverLevel.method_8503().method_3760().method_14602(focusPlayer));
    }

    public State state() {
        return state;
    }

    public void save(class_2487 tag) {
        // State is stored by its ordinal, so reordering the enum changes what saved values mean.
        tag.method_10569("AwarenessState", state.ordinal());
        if (focusPlayer != null) {
            // The focus is written only when set; load checks for the key and restores null
            // otherwise.
            tag.method_25927("AwarenessFocus", focusPlayer);
        }
        tag.method_10569("AwarenessTicks", attentiveTicks);
        tag.method_10569("AwarenessAbsentTicks", absentTicks);
    }

    public void load(class_2487 tag) {
        state = State.byId(tag.method_10550("AwarenessState"));
        focusPlayer = tag.method_25928("AwarenessFocus") ? tag.method_25926("AwarenessFocus") : null;
        attentiveTicks = Math.max(0, tag.method_10550("AwarenessTicks"));
        absentTicks = Math.max(0, tag.method_10550("AwarenessAbsentTicks"));
    }

    public enum State {
        OBLIVIOUS,
        PERIPHERAL,
        ATTENTIVE,
        FIXATED,
        ESCALATED;

        public static State byId(int id) {
            // Ids outside the range of constants fall back to OBLIVIOUS.
            return id >= 0 && id < values().length ? values()[id] : OBLIVIOUS;
        }
    }
}
