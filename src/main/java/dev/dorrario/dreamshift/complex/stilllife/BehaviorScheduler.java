/*
 * Drives one copy's behaviour each tick. A cached lookup of a remembered player yields a
 * personality and a fidelity. Awareness is then sampled and aggression updated, and the tick goes
 * to an awareness reaction, a pause, or the active routine. Each routine gets a seeded tick
 * budget, and a seeded pause follows when it ends. A change in escalation drops the current
 * routine so the next one matches the new mode, and three failures in a row trigger a short
 * reposition. save and load carry the counters, cached traits and active routine through a tag.
 */
package dev.dorrario.dreamshift.complex.stilllife;

import dev.dorrario.dreamshift.complex.ComplexHeatmapStorage;
import dev.dorrario.dreamshift.complex.ComplexProfileStorage;
import dev.dorrario.dreamshift.complex.MemoryFidelity;
import dev.dorrario.dreamshift.complex.PlayerBehavioralProfile;
import dev.dorrario.dreamshift.complex.RememberedRegion;
import dev.dorrario.dreamshift.complex.stilllife.routine.StillLifeRoutine;
import dev.dorrario.dreamshift.complex.stilllife.routine.StillLifeRoutines;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.entity.StillLifeEntity;
import dev.dorrario.dreamshift.world.FamiliarBackroomsGenerator;

import java.util.UUID;

import net.minecraft.class_2487;
import net.minecraft.class_3218;

/** Composes awareness, escalation and long-running routines around each copy's seed. */
public final class BehaviorScheduler {
	private static final int AWARENESS_SAMPLE_INTERVAL = 5;
	private final AwarenessSystem awareness = new AwarenessSystem();
	private final AggressionEscalation aggression = new AggressionEscalation();
	private StillLifeRoutine activeRoutine;
	private int pauseTicks;
	/**
	 * Count of routines started. It feeds intent choice and the seeded budget and pause values,
	 * and is never reset during play.
	 */
	private int sequence;
	private int routineTicks;
	private int routineBudget;
	/**
	 * Consecutive failed or stuck routines; the third one in a row triggers a reposition.
	 */
	private int failedRoutines;
	/**
	 * Escalation state when the current routine began, compared each tick to detect a switch
	 * between calm and aggressive modes.
	 */
	private boolean routineWasAggressive;
	/** Expensive memory lookups are cached and recomputed on the first tick after a world is reloaded. */
        private int memoryRefreshTicks;
        private PlayerBehavioralProfile cachedProfile;
        private StillLifePersonality cachedPersonality;
        private double cachedFidelity;
        private double cachedRestlessness;
        private double cachedAttentionSpan;
        private String cachedDominant = StillLifePersonality.Intent.PASSIVE.name();
        private String cachedSecondary = StillLifePersonality.Intent.EXPLORE.name();

        public void tick(StillLifeEntity entity, class_3218 level) {
                // The null check forces a refresh on the first tick, including after load. After
                // that the post-decrement refreshes every 101 ticks, because refreshMemory sets
                // the counter to 100 and the refresh fires when it reads 0.
                if (cachedPersonality == null || memoryRefreshTicks-- <= 0) refreshMemory(entity, level);
                PlayerBehavioralProfile profile = cachedProfile;
                StillLifePersonality personality = cachedPersonality;
                double fidelity = cachedFidelity;
		// The phase comes from the entity id so copies spread their sampling; for example, id 12
		// samples when field_6012 % 5 is 2.
		if (entity.field_6012 % AWARENESS_SAMPLE_INTERVAL == Math.floorMod(entity.method_5628(), AWARENESS_SAMPLE_INTERVAL)) awareness.tick(entity, level, personality, fidelity, aggression.escalated());
		aggression.tick(entity, level, awareness, fidelity);
		// A FIXATED reaction takes the whole tick, leaving routines, pauses and failure counts
		// untouched.
		if (handleAwareness(entity, level, personality, fidelity)) return;

		boolean escalated = aggression.escalated();
		// An escalation flip mid-routine drops the routine and clears the pause, so a routine
		// matching the new mode is chosen on this same tick. During a pause, the flip only clears
		// the pause and records the mode.
		if (activeRoutine != null && escalated != routineWasAggressive) {
			abandonRoutine(entity);
			pauseTicks = 0;
		} else if (activeRoutine == null && escalated != routineWasAggressive) {
			routineWasAggressive = escalated;
			pauseTicks = 0;
		}

		if (pauseTicks > 0) {
			pauseTicks--;
			entity.method_5942().method_6340();
			entity.setComplexBehaviorState(awareness.state() == AwarenessSystem.State.ATTENTIVE ? dev.dorrario.dreamshift.entity.StillLifeEntity.BehaviorState.FREEZING : dev.dorrario.dreamshift.entity.StillLifeEntity.BehaviorState.IDLE);
			return;
		}

		if (activeRoutine == null) {
			// sequence is read here before the increment below, so chooseIntent and
			// StillLifeRoutines.choose see the same value.
			StillLifePersonality.Intent intent = chooseIntent(personality, fidelity, entity.getCorruptionSeed());
			activeRoutine = StillLifeRoutines.choose(intent, entity.getCorruptionSeed(), sequence++, fidelity, escalated);
			routineWasAggressive = escalated;
			routineTicks = 0;
			int completionError = Math.floorMod((int) (entity.getCorruptionSeed() ^ (sequence * 37L)), 90);
			// Budget spans 11 to 580 ticks. For example, attentionSpan 0.5, fidelity 0.6 and error
			// 40 give 100 + 150 + 108 - 40 = 318.
			routineBudget = 100 + (int) (personality.attentionSpan() * 300.0) + (int) (fidelity * 180.0) - completionError;
		}

                StillLifeRoutine.Context context = new StillLifeRoutine.Context(entity, level, personality, fidelity, escalated, profile == null ? "none" : profile.preferredTool(), awareness);
		StillLifeRoutine.Result result = activeRoutine.tick(context);
		routineTicks++;
		updateVisibleState(entity, activeRoutine.type(), escalated, awareness.state());
		boolean timedOut = routineTicks >= routineBudget;
		// Only a routine still RUNNING within its budget keeps going; finishing, failing or timing
		// out all fall through.
		if (result == StillLifeRoutine.Result.RUNNING && !timedOut) return;

		// It counts as a failure when the routine FAILED, or ran out of budget while method_6357
		// is false. A normal finish, or a timeout while method_6357 is true, clears the streak.
		if (result == StillLifeRoutine.Result.FAILED || (timedOut && !entity.method_5942().method_6357())) {
			if (++failedRoutines >= 3) {
				// Bound the rescue reposition to at most three blocks.
                                double fallbackRadius = Math.min(3.0, DreamshiftConfig.get().stillLifeRepositionRadius);
				// A configured radius of zero or less skips the reposition, but the streak is
				// still reset.
				if (fallbackRadius > 0.0) entity.tryComplexFallbackReposition(fallbackRadius);
				failedRoutines = 0;
			}
                } else {
                        failedRoutines = 0;
                }
                finishRoutine(entity, personality, fidelity, escalated);
        }

	/**
	 * Returns true only for FIXATED, which halts the copy and turns it toward the focus.
	 * Escalation overrides awareness by restoring speed 1.0 and lets the routine run.
	 */
	private boolean handleAwareness(StillLifeEntity entity, class_3218 level, StillLifePersonality personality, double fidelity) {
		if (aggression.escalated()) {
			entity.method_5942().method_6344(1.0);
			return false;
		}
		var focus = awareness.focus(level);
		switch (awareness.state()) {
			case FIXATED -> {
				entity.method_5942().method_6340();
				if (focus.isPresent()) entity.method_5988().method_6226(focus.get(), 2.0F, 1.0F);
				entity.setComplexBehaviorState(dev.dorrario.dreamshift.entity.StillLifeEntity.BehaviorState.FROZEN);
				return true;
			}
			case ATTENTIVE -> {
				// Reduced, personality-modulated speed while attentive.
				entity.method_5942().method_6344((0.22 + fidelity * 0.16) * (0.8 + personality.restlessness() * 0.2));
				if (focus.isPresent()) entity.method_5988().method_6226(focus.get(), 3.0F, 2.0F);
				// Unlike FIXATED, this case falls through, so the routine still runs at the
				// reduced speed.
				entity.setComplexBehaviorState(dev.dorrario.dreamshift.entity.StillLifeEntity.BehaviorState.FREEZING);
			}
			case PERIPHERAL -> {
				entity.method_5942().method_6344(1.0);
				if (focus.isPresent() && entity.field_6012 % 60 == 0) entity.method_5988().method_6226(focus.get(), 2.0F, 2.0F);
			}
			case ESCALATED, OBLIVIOUS -> entity.method_5942().method_6344(1.0);
		}
		return false;
	}

	/**
	 * With fidelity of 0.6 or more, sequence values 0, 1 and 2 give dominant, secondary, then a
	 * seeded weighted pick, repeating every three. Lower fidelity always uses the weighted pick.
	 */
	private StillLifePersonality.Intent chooseIntent(StillLifePersonality personality, double fidelity, long corruptionSeed) {
		if (fidelity >= 0.6 && sequence % 3 != 2) return sequence % 3 == 0 ? personality.dominant() : personality.secondary();
		return personality.choose(corruptionSeed, sequence);
	}

        /**
         * Priority order: escalation first, then ATTENTIVE, then WALKING while method_6357 is
         * false, and only then the routine type name. Type names are matched by substring, so
         * unknown types end up as PERFORMING.
         */
        private static void updateVisibleState(StillLifeEntity entity, String routineType, boolean escalated, AwarenessSystem.State awarenessState) {
                if (escalated) entity.setComplexBehaviorState(dev.dorrario.dreamshift.entity.StillLifeEntity.BehaviorState.AGGRESSIVE);
                else if (awarenessState == AwarenessSystem.State.ATTENTIVE) entity.setComplexBehaviorState(dev.dorrario.dreamshift.entity.StillLifeEntity.BehaviorState.FREEZING);
                else if (!entity.method_5942().method_6357()) entity.setComplexBehaviorState(dev.dorrario.dreamshift.entity.StillLifeEntity.BehaviorState.WALKING);
                else if (routineType.contains("watch") || routineType.contains("inspect")) entity.setComplexBehaviorState(dev.dorrario.dreamshift.entity.StillLifeEntity.BehaviorState.WATCHING);
                else if (routineType.equals("idle") || routineType.equals("occupy_space")) entity.setComplexBehaviorState(dev.dorrario.dreamshift.entity.StillLifeEntity.BehaviorState.IDLE);
                else entity.setComplexBehaviorState(dev.dorrario.dreamshift.entity.StillLifeEntity.BehaviorState.PERFORMING);
        }

	private void finishRoutine(StillLifeEntity entity, StillLifePersonality personality, double fidelity, boolean escalated) {
		abandonRoutine(entity);
		// Uses sequence after the increment made at routine start, so each routine gets its own
		// offset of 0 to 99.
		int unevenPause = Math.floorMod((int) (entity.getCorruptionSeed() ^ (sequence * 73L)), 100);
		// Escalated pauses are 12 to 36 ticks. Calm pauses grow as restlessness and fidelity fall;
		// for example, offset 50, restlessness 0.25 and fidelity 0 give 35 + 50 + 112 + 60 = 257.
		pauseTicks = escalated
				? 12 + (unevenPause / 4)
			: 35 + unevenPause + (int) ((1.0 - personality.restlessness()) * 150.0) + (int) ((1.0 - fidelity) * 60.0);
	}

	private void abandonRoutine(StillLifeEntity entity) {
		entity.method_5942().method_6340();
		activeRoutine = null;
		routineTicks = 0;
		routineBudget = 0;
	}

        private void cache(StillLifePersonality personality) {
                cachedRestlessness = personality.restlessness();
                cachedAttentionSpan = personality.attentionSpan();
                cachedDominant = personality.dominant().name();
                cachedSecondary = personality.secondary().name();
        }

        /**
         * With no remembered player, the profile is null and fidelity is 0, so the personality
         * comes from the seeded default weights.
         */
        private void refreshMemory(StillLifeEntity entity, class_3218 level) {
                UUID rememberedPlayer = rememberedPlayer(entity, level);
                cachedProfile = rememberedPlayer == null ? null : ComplexProfileStorage.get(level.method_8503()).find(rememberedPlayer).orElse(null);
                cachedFidelity = rememberedPlayer == null ? 0.0 : MemoryFidelity.forPlayer(level.method_8503(), rememberedPlayer);
                cachedPersonality = StillLifePersonality.from(cachedProfile, entity.getCorruptionSeed());
                cache(cachedPersonality);
                memoryRefreshTicks = 100;
        }
	public void provoke() {
		aggression.provoke();
	}

	public void save(class_2487 tag) {
		awareness.save(tag);
		aggression.save(tag);
		tag.method_10569("ComplexPauseTicks", pauseTicks);
		tag.method_10569("ComplexRoutineSequence", sequence);
		tag.method_10569("ComplexRoutineTicks", routineTicks);
		tag.method_10569("ComplexRoutineBudget", routineBudget);
		tag.method_10569("ComplexFailedRoutines", failedRoutines);
		tag.method_10556("ComplexRoutineAggressive", routineWasAggressive);
                tag.method_10549("ComplexRestlessness", cachedRestlessness);
                tag.method_10549("ComplexAttentionSpan", cachedAttentionSpan);
                tag.method_10582("ComplexDominantTendency", cachedDominant);
                tag.method_10582("ComplexSecondaryTendency", cachedSecondary);
		// Routine type and data are written only while a routine is active; load needs both keys
		// to rebuild it.
		if (activeRoutine != null) {
			tag.method_10582("ActiveRoutineType", activeRoutine.type());
			tag.method_10566("ActiveRoutineData", activeRoutine.save());
		}
	}

	public void load(class_2487 tag) {
		awareness.load(tag);
		aggression.load(tag);
		// Negative stored counters are clamped to zero.
		pauseTicks = Math.max(0, tag.method_10550("ComplexPauseTicks"));
		sequence = Math.max(0, tag.method_10550("ComplexRoutineSequence"));
		routineTicks = Math.max(0, tag.method_10550("ComplexRoutineTicks"));
		routineBudget = Math.max(0, tag.method_10550("ComplexRoutineBudget"));
		failedRoutines = Math.max(0, tag.method_10550("ComplexFailedRoutines"));
		routineWasAggressive = tag.method_10577("ComplexRoutineAggressive");
                cachedRestlessness = tag.method_10574("ComplexRestlessness");
                cachedAttentionSpan = tag.method_10574("ComplexAttentionSpan");
                cachedDominant = tag.method_10558("ComplexDominantTendency");
                cachedSecondary = tag.method_10558("ComplexSecondaryTendency");
		// If either key is absent, activeRoutine keeps the value it had before load.
		if (tag.method_10545("ActiveRoutineType") && tag.method_10545("ActiveRoutineData")) activeRoutine = StillLifeRoutines.load(
				tag.method_10558("ActiveRoutineType"), tag.method_10562("ActiveRoutineData"));
	}

	/** Uses provenance and heatmap memory only; no game profile or authentication lookup is made. */
	private static UUID rememberedPlayer(StillLifeEntity entity, class_3218 level) {
		// Sources are tried in order, each only when the earlier ones are empty: the dimension's
		// dominant player, then the dominant player of the heatmap region containing method_31476,
		// then the copied player. Returns null if none yields a UUID.
		return FamiliarBackroomsGenerator.dominantPlayerForDimension(level.method_27983())
				.or(() -> ComplexHeatmapStorage.get(level).regionContaining(entity.method_31476()).flatMap(RememberedRegion::dominantPlayerId))
				.or(entity::getCopiedPlayerUuid)
				.orElse(null);
	}
}
