/*
 * Plays one positional sound for the nearest rumbling StillLifeEntity whose rumble radius reaches
 * the player, quieter with distance. Each tick scans the world's entities, then either moves and
 * re-weights the sound already playing or stops it and starts a new one. The three static fields
 * hold that state between calls and are cleared together by stop.
 */
package dev.dorrario.dreamshift.client.stilllife;

import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.entity.StillLifeEntity;

import java.util.UUID;

import net.minecraft.class_1101;
import net.minecraft.class_1113;
import net.minecraft.class_1297;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_7923;

public final class StillLifeEscapeAmbienceClient {
	private static EncounterRumble currentSound;
	private static UUID currentEntityId;
	private static class_2960 currentSoundId;

	private StillLifeEscapeAmbienceClient() {
	}

	public static void tick(class_310 minecraft) {
		// With no player or world, any playing sound is stopped.
		if (minecraft.field_1724 == null || minecraft.field_1687 == null) {
			stop(minecraft);
			return;
		}

		StillLifeEntity nearest = null;
		class_2960 nearestSoundId = null;
		double nearestDistanceSqr = Double.MAX_VALUE;
		for (class_1297 entity : minecraft.field_1687.method_18112()) {
			if (!(entity instanceof StillLifeEntity stillLife)) {
				continue;
			}
			if (stillLife.getEyeRevealState() != StillLifeEntity.EyeRevealState.RUMBLING) {
				continue;
			}
			class_2960 soundId = stillLife.getEscapeRumbleSound().orElse(null);
			double radius = stillLife.getEscapeRumbleRadius();
			double distanceSqr = stillLife.method_19538().method_1025(minecraft.field_1724.method_19538());
			// A candidate needs a sound id, a positive radius and a squared distance within radius
			// squared; on equal distance the first found is kept.
			if (soundId == null || radius <= 0.0D || distanceSqr > radius * radius) {
				continue;
			}
			if (distanceSqr >= nearestDistanceSqr) {
				continue;
			}
			nearest = stillLife;
			nearestSoundId = soundId;
			nearestDistanceSqr = distanceSqr;
		}

		if (nearest == null || nearestSoundId == null) {
			stop(minecraft);
			return;
		}

		// Volume falls linearly from the configured level at the entity to zero at the radius,
		// e.g. distance 4 with radius 16 gives 0.75 times the config value.
		float volume = (float) (DreamshiftConfig.get().slippageAmbienceVolume
				* Math.max(0.0D, 1.0D - (Math.sqrt(nearestDistanceSqr) / nearest.getEscapeRumbleRadius())));
		// Same entity, same sound id and a sound not reporting method_4793 lets the sound be
		// updated in place instead of restarted.
		if (currentSound != null
				&& !currentSound.method_4793()
				&& nearest.method_5667().equals(currentEntityId)
				&& nearestSoundId.equals(currentSoundId)) {
			currentSound.update(nearest.method_23317(), nearest.method_23318(), nearest.method_23321(), volume);
			return;
		}

		stop(minecraft);
		// An id missing from the registry leaves nothing playing, since stop already cleared the
		// state.
		class_3414 sound = (class_3414) class_7923.field_41172.method_17966(nearestSoundId).orElse(null);
		if (sound == null) {
			return;
		}
		currentEntityId = nearest.method_5667();
		currentSoundId = nearestSoundId;
		currentSound = new EncounterRumble(sound, nearest.method_23317(), nearest.method_23318(), nearest.method_23321(), volume);
		minecraft.method_1483().method_4873(currentSound);
	}

	private static void stop(class_310 minecraft) {
		if (currentSound != null) {
			minecraft.method_1483().method_4870(currentSound);
		}
		currentSound = null;
		currentEntityId = null;
		currentSoundId = null;
	}

	/**
	 * Position and volume change only through the constructor and update; the empty method_16896
	 * override leaves them as set.
	 */
	private static final class EncounterRumble extends class_1101 {
		private EncounterRumble(class_3414 sound, double x, double y, double z, float volume) {
			super(sound, class_3419.field_15256, class_1113.method_43221());
			this.field_5439 = x;
			this.field_5450 = y;
			this.field_5449 = z;
			this.field_5442 = volume;
			this.field_18936 = false;
			this.field_5446 = true;
			this.field_5440 = class_1113.class_1114.field_5478;
		}

		private void update(double x, double y, double z, float volume) {
			this.field_5439 = x;
			this.field_5450 = y;
			this.field_5449 = z;
			this.field_5442 = volume;
		}

		@Override
		public void method_16896() {
		}
	}
}
