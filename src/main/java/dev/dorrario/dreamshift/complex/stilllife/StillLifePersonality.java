/*
 * Builds a per-copy temperament. Intent weights come from a profile's tendency scores, or from
 * fixed defaults when there is no profile, and are ranked into dominant and secondary intents with
 * seed-based tie-breaking. Restlessness and attention span come from profile ratios and are
 * clamped to 0..1. choose then makes a weighted pick that repeats exactly for the same seed and
 * sequence.
 */
package dev.dorrario.dreamshift.complex.stilllife;

import dev.dorrario.dreamshift.complex.PlayerBehavioralProfile;

import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_3532;

/** Seeded behavioural temperament built from stored statistics and analogue traits only. */
public record StillLifePersonality(
	Map<StillLifePersonality.Intent, Integer> weights,
	StillLifePersonality.Intent dominant,
	StillLifePersonality.Intent secondary,
	double restlessness,
	double attentionSpan
) {
	public StillLifePersonality {
		// Map.copyOf stores an unmodifiable copy, so later changes to the caller's map cannot
		// reach the record.
		weights = Map.copyOf(weights);
		restlessness = class_3532.method_15350(restlessness, 0.0, 1.0);
		attentionSpan = class_3532.method_15350(attentionSpan, 0.0, 1.0);
	}

	public static StillLifePersonality from(PlayerBehavioralProfile profile, long seed) {
		Map<Intent, Integer> weights = new EnumMap<>(Intent.class);
		if (profile == null) {
			weights.put(Intent.PASSIVE, 40);
			weights.put(Intent.EXPLORE, 30);
			weights.put(Intent.BUILD, 10);
			weights.put(Intent.MINE, 10);
			weights.put(Intent.HUNT, 10);
			// Defaults sum to 100. The ranking gives PASSIVE then EXPLORE for every seed, since
			// the seed only orders the tied weights of 10.
			return create(weights, seed, 0.25, 0.2);
		}
		// Each intent keeps a weight of at least 1, so choose can still reach it.
		weights.put(Intent.BUILD, Math.max(1, profile.score(PlayerBehavioralProfile.Tendency.BUILDER)));
		weights.put(Intent.EXPLORE, Math.max(1, profile.score(PlayerBehavioralProfile.Tendency.EXPLORER)));
		weights.put(Intent.MINE, Math.max(1, profile.score(PlayerBehavioralProfile.Tendency.MINER)));
		weights.put(Intent.HUNT, Math.max(1, profile.score(PlayerBehavioralProfile.Tendency.HUNTER)));
		weights.put(Intent.PASSIVE, Math.max(1, profile.score(PlayerBehavioralProfile.Tendency.PASSIVE)));
		// Coefficients sum to 1.0; for example, activity 0.5, sprint 0.2 and jump 0.1 give 0.15 +
		// 0.09 + 0.025 = 0.265.
		double restlessness = profile.activityRatio() * 0.30 + profile.sprintRatio() * 0.45 + profile.jumpFrequency() * 0.25;
		// Rises toward 1 as samples accumulate: 1200 samples give 1 - e^-1, about 0.63.
		double observationMaturity = 1.0 - Math.exp(-profile.observationSamples() / 1200.0);
		double attentionSpan = 0.20 + observationMaturity * 0.40 + profile.interactionDensity() * 0.40;
		return create(weights, seed, restlessness, attentionSpan);
	}

	private static StillLifePersonality create(
		Map<Intent, Integer> weights, long seed, double restlessness, double attentionSpan
	) {
		// Sorts by weight descending and breaks ties by mixing the seed with the ordinal. The
		// stable sort keeps enum order if those values also tie.
		List<Intent> ranked = Arrays.stream(Intent.values())
				.sorted(Comparator.comparingInt((Intent intent) -> weights.getOrDefault(intent, 0)).reversed()
						.thenComparingInt(intent -> Math.floorMod(mix(seed, intent.ordinal()), Intent.values().length)))
				.toList();
		return new StillLifePersonality(weights, ranked.get(0), ranked.get(1), restlessness, attentionSpan);
	}

	/** Produces replayable, seed-driven variation. */
	public Intent choose(long seed, int sequence) {
		int total = weights.values().stream().mapToInt(Integer::intValue).sum();
		// choice lies in 0..total-1. With the default weights, choice 45 drops to 35, 5, then -5
		// and returns MINE.
		int choice = Math.floorMod(mix(seed, sequence), Math.max(1, total));
		for (Intent intent : Intent.values()) {
			choice -= weights.getOrDefault(intent, 1);
			if (choice < 0) return intent;
		}
		// Reached only when no subtraction goes negative, such as when every weight is zero.
		return Intent.PASSIVE;
	}

	private static int mix(long seed, int sequence) {
		// Deterministic scramble of seed and sequence, truncated to the low 32 bits. The result
		// can be negative, which is why callers use floorMod.
		long value = seed ^ (sequence * -7046029254386353131L);
		value ^= value >>> 33;
		value *= -4417276706812531889L;
		value ^= value >>> 29;
		return (int) value;
	}

	/**
	 * The order matters: choose walks intents in this order, and saved intent ids are ordinals.
	 */
	public enum Intent { BUILD, EXPLORE, MINE, HUNT, PASSIVE }
}
