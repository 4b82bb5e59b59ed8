/*
 * Replays a remembered player's intents while the entity is unobserved. Once a cooldown expires,
 * it looks up the player's profile and memory fidelity and picks an intent to repeat two to four
 * times, passing each repetition to the entity. Short cooldowns separate repetitions and a longer
 * one follows each run, and low fidelity lengthens both. The accessors and restore expose and
 * reload the four state fields.
 */
package dev.dorrario.dreamshift.complex.stilllife;

import dev.dorrario.dreamshift.complex.ComplexHeatmapStorage;
import dev.dorrario.dreamshift.complex.ComplexProfileStorage;
import dev.dorrario.dreamshift.complex.MemoryFidelity;
import dev.dorrario.dreamshift.complex.PlayerBehavioralProfile;
import dev.dorrario.dreamshift.complex.RememberedRegion;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.entity.StillLifeEntity;
import dev.dorrario.dreamshift.world.FamiliarBackroomsGenerator;

import java.util.UUID;

import net.minecraft.class_3218;

/** Periodically replays a remembered player's intents while the entity is unobserved. */
public final class StillLifeIntentController {
	private int cooldownTicks;
	private int sequence;
	private StillLifePersonality.Intent repeatedIntent;
	private int repetitionsRemaining;

	public void tick(StillLifeEntity entity, class_3218 level, boolean observed) {
		// Because of short-circuiting, the cooldown only counts down on enabled, unobserved ticks.
		// The controller acts on the tick it reads 0, which leaves -1; cooldownTicks() reports
		// that as 0.
		if (!DreamshiftConfig.get().enableComplexMemory || observed || cooldownTicks-- > 0) return;
		UUID rememberedPlayer = rememberedPlayer(entity, level);
		PlayerBehavioralProfile profile = rememberedPlayer == null ? null
				: ComplexProfileStorage.get(level.method_8503()).find(rememberedPlayer).orElse(null);
		double fidelity = memoryFidelity(entity, level);
		// A missing profile or fidelity below 0.2 retries after 100 ticks without advancing
		// sequence or the current repetition.
		if (profile == null || fidelity < 0.2) {
			cooldownTicks = 100;
			return;
		}
		// Personality modulates choice, but the seed keeps every entity deterministic apart.
		StillLifePersonality personality = StillLifePersonality.from(profile, entity.getCorruptionSeed());
		if (repeatedIntent == null || repetitionsRemaining <= 0) {
			repeatedIntent = personality.choose(entity.getCorruptionSeed(), sequence);
			repetitionsRemaining = 2 + Math.floorMod((int) (entity.getCorruptionSeed() ^ (sequence * 17L)), 3);
		}
		StillLifePersonality.Intent intent = repeatedIntent;
		int actionSequence = sequence++;
		// Decremented before the cooldown is chosen, so the last repetition of a run gets the long
		// wait.
		--repetitionsRemaining;
		entity.performReconstructedIntent(intent, fidelity, profile.preferredTool(), actionSequence);
		// Short waits are 30 to 84 ticks and long ones 100 to 279; fidelity 0.5 adds (1 - 0.5) *
		// 160 = 80 more.
		int base = repetitionsRemaining > 0
				? 30 + Math.floorMod((int) (entity.getCorruptionSeed() ^ (sequence * 13L)), 55)
				: 100 + Math.floorMod((int) (entity.getCorruptionSeed() ^ (sequence * 31L)), 180);
		cooldownTicks = base + (int) ((1.0 - fidelity) * 160.0);
	}

	private static UUID rememberedPlayer(StillLifeEntity entity, class_3218 level) {
		return FamiliarBackroomsGenerator.dominantPlayerForDimension(level.method_27983())
				.or(() -> ComplexHeatmapStorage.get(level).regionContaining(entity.method_31476())
						.flatMap(RememberedRegion::dominantPlayerId))
				.or(entity::getCopiedPlayerUuid)
				.orElse(null);
	}

	/** Fidelity is derived from associated memory, never from live account services. */
	public double memoryFidelity(StillLifeEntity entity, class_3218 level) {
		UUID rememberedPlayer = rememberedPlayer(entity, level);
		return rememberedPlayer == null ? 0.0 : MemoryFidelity.forPlayer(level.method_8503(), rememberedPlayer);
	}

	public int cooldownTicks() {
		return Math.max(0, cooldownTicks);
	}

	public int sequence() {
		return sequence;
	}

	public int repeatedIntentId() {
		return repeatedIntent == null ? -1 : repeatedIntent.ordinal();
	}

	public int repetitionsRemaining() {
		return repetitionsRemaining;
	}

	public void restore(int cooldownTicks, int sequence, int repeatedIntentId, int repetitionsRemaining) {
		this.cooldownTicks = Math.max(0, cooldownTicks);
		this.sequence = Math.max(0, sequence);
		StillLifePersonality.Intent[] intents = StillLifePersonality.Intent.values();
		// Any out-of-range id, including the -1 reported for no intent, restores null, so the next
		// run picks a fresh intent.
		this.repeatedIntent = repeatedIntentId >= 0 && repeatedIntentId < intents.length ? intents[repeatedIntentId] : null;
		this.repetitionsRemaining = Math.max(0, repetitionsRemaining);
	}
}
