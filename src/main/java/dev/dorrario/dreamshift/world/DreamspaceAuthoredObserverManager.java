/*
 * Spawns each authored observer listed by an installed Dreamspace world into that world's level.
 * onWorldInstalled resolves the level and passes every entry to spawn. spawn checks the world
 * border, fetches the chunk, skips entries whose UUID is already present, then builds the observer
 * with the authored pose, appearance and optional name. entityId derives the same UUID for a given
 * world and observer id, so repeat installs skip observers already spawned.
 */
package dev.dorrario.dreamshift.world;

import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.entity.DreamspaceObserverEntity;
import dev.dorrario.dreamshift.registry.ModEntityTypes;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

/**
 * Spawns the authored observers of an installed Dreamspace world.
 */
public final class DreamspaceAuthoredObserverManager {
	private DreamspaceAuthoredObserverManager() {
	}

	public static void onWorldInstalled(MinecraftServer server, class_5321<class_1937> dimension, DreamspaceWorld world) {
		if (world.authoredObservers().isEmpty()) {
			return;
		}

		class_3218 level = server.method_3847(dimension);
		if (level == null) {
			// With no loaded level, none of the world's observers are spawned, and the count is
			// logged.
			Dreamshift.LOGGER.warn(
					"Skipping {} authored observer spawn(s) in {} because {} is not loaded.",
					world.authoredObservers().size(),
					world.id(),
					dimension.method_29177()
			);
			return;
		}

		for (DreamspaceWorld.AuthoredObserver spawn : world.authoredObservers()) {
			spawn(level, world, spawn);
		}
	}

	private static void spawn(class_3218 level, DreamspaceWorld world, DreamspaceWorld.AuthoredObserver spawn) {
		class_2338 blockPos = class_2338.method_49638(spawn.position());
		if (!level.method_8621().method_11952(blockPos)) {
			Dreamshift.LOGGER.warn(
					"Skipping authored observer {}:{} because {} is outside the world border.",
					world.id(),
					spawn.id(),
					spawn.position()
			);
			return;
		}

		// Fetches the chunk holding the position before the duplicate check and the add.
		level.method_22350(blockPos);
		UUID entityId = entityId(world.id(), spawn.id());
		// A match means this observer was already spawned, for example by an earlier install.
		if (level.method_14190(entityId) != null) {
			Dreamshift.LOGGER.info("Authored observer {}:{} already exists; skipping duplicate spawn.", world.id(),
					spawn.id());
			return;
		}

		DreamspaceObserverEntity observer = ModEntityTypes.DREAMSPACE_OBSERVER.get().method_5883(level);
		if (observer == null) {
			Dreamshift.LOGGER.warn("Could not create authored observer {}:{}.", world.id(), spawn.id());
			return;
		}

		observer.method_5826(entityId);
		observer.method_5808(
				spawn.position().method_10216(),
				spawn.position().method_10214(),
				spawn.position().method_10215(),
				spawn.yaw(),
				spawn.pitch()
		);
		// Yaw is applied again through three setters and pitch through one, so every rotation
		// field starts at the authored angles.
		observer.method_36456(spawn.yaw());
		observer.method_5847(spawn.yaw());
		observer.method_5636(spawn.yaw());
		observer.method_36457(spawn.pitch());
		// Starts motionless with zero velocity.
		observer.method_18799(class_243.field_1353);
		observer.method_5875(true);
		observer.method_5803(true);
		observer.method_5684(true);
		observer.setAuthored(true);
		observer.setAppearance(spawn.appearance());
		spawn.customName().ifPresent(name -> observer.method_5665(class_2561.method_43470(name)));

		// A failed add is logged and the observer is dropped.
		if (!level.method_8649(observer)) {
			Dreamshift.LOGGER.warn("Could not add authored observer {}:{} to the world.", world.id(), spawn.id());
			return;
		}
		Dreamshift.LOGGER.info("Spawned authored observer {}:{} with appearance {} at {} (yaw={}, pitch={}).",
				world.id(), spawn.id(), spawn.appearance(), spawn.position(), spawn.yaw(), spawn.pitch());
	}

	/**
	 * Name-based UUID of "DreamshiftAuthoredObserver:<world id>:<observer id>" in UTF-8, so the
	 * same pair always yields the same UUID and different pairs yield different UUIDs.
	 */
	static UUID entityId(class_2960 worldId, String observerId) {
		return UUID.nameUUIDFromBytes(("DreamshiftAuthoredObserver:" + worldId + ":" + observerId)
				.getBytes(StandardCharsets.UTF_8));
	}
}
