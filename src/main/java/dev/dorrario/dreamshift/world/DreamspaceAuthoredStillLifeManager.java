/*
 * Spawns the authored Still Life entities listed by a Dreamspace world into that world's loaded
 * level when the world is installed. Each spawn gets a UUID derived from the world id and the
 * spawn id. If an entity with that UUID already exists, the spawn is skipped, so reinstalling a
 * world does not duplicate its entities. Each entity is configured with skin, facing, position and
 * optional name before the collision check and the add. A failed step skips only that one spawn.
 */
package dev.dorrario.dreamshift.world;

import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.entity.StillLifeEntity;
import dev.dorrario.dreamshift.registry.ModEntityTypes;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

public final class DreamspaceAuthoredStillLifeManager {
    private DreamspaceAuthoredStillLifeManager() {
    }

    /**
     * If the dimension has no loaded level, the whole list is skipped with a warning and nothing
     * is retried later.
     */
    public static void onWorldInstalled(MinecraftServer server, class_5321<class_1937> dimension, DreamspaceWorld world) {
        if (world.authoredStillLifes().isEmpty()) {
            return;
        }

        class_3218 level = server.method_3847(dimension);
        if (level == null) {
            Dreamshift.LOGGER.warn("Skipping {} authored Still Life spawn(s) in {} because {} is not loaded.", world.authoredStillLifes().size(), world.id(), dimension.method_29177());
            return;
        }

        for (DreamspaceWorld.AuthoredStillLife spawn : world.authoredStillLifes()) {
            spawn(level, world, spawn);
        }
    }

    /**
     * Every failure path logs and returns, so the caller's loop continues with the next spawn.
     */
    private static void spawn(class_3218 level, DreamspaceWorld world, DreamspaceWorld.AuthoredStillLife spawn) {
        // The exact position is turned into a block position only for the border check and the
        // lookup that follows. The entity itself is later placed at the unrounded coordinates.
        class_2338 blockPos = class_2338.method_49638(spawn.position());
        if (!level.method_8621().method_11952(blockPos)) {
            Dreamshift.LOGGER.warn("Skipping authored Still Life {}:{} because {} is outside the world border.", world.id(), spawn.id(), spawn.position());
            return;
        }

        level.method_22350(blockPos);

        UUID entityId = entityId(world.id(), spawn.id());
        // Uses the UUID from entityId, which is the same value on every install, to find an entity
        // left over from an earlier install.
        if (level.method_14190(entityId) != null) {
            Dreamshift.LOGGER.info("Authored Still Life {}:{} already exists; skipping duplicate spawn.", world.id(), spawn.id());
            return;
        }

        StillLifeEntity stillLife = ModEntityTypes.STILL_LIFE.get().method_5883(level);
        if (stillLife == null) {
            Dreamshift.LOGGER.warn("Could not create authored Still Life {}:{}.", world.id(), spawn.id());
            return;
        }

        // The UUID is set before the entity is added so that the duplicate check above finds this
        // entity on the next install.
        stillLife.method_5826(entityId);
        stillLife.configureBundledSkin(spawn.copiedName(), spawn.texture(), StillLifeEntity.SkinModel.fromSerializedName(spawn.skinModel()), spawn.corruptionSeed());
        stillLife.setFixedInitialFacing(true);
        stillLife.method_5808(
            spawn.position().field_1352,
            spawn.position().field_1351,
            spawn.position().field_1350,
            spawn.yaw(),
            spawn.pitch()
        );
        // The authored yaw is written again through a field and a setter after the position call.
        // This makes every rotation the code sets agree with the spawn's yaw.
        stillLife.field_6283 = spawn.yaw();
        stillLife.method_5847(spawn.yaw());
        if (spawn.customName().isPresent()) {
            stillLife.method_5665(class_2561.method_43470(spawn.customName().get()));
            stillLife.method_5880(spawn.customNameVisible());
        }

        // Runs after positioning, so the check tests the final authored spot. An entity that fails
        // here is never added.
        if (!level.method_17892(stillLife)) {
            Dreamshift.LOGGER.warn("Skipping authored Still Life {}:{} because it collides at {}.", world.id(), spawn.id(), spawn.position());
            return;
        }
        if (!level.method_8649(stillLife)) {
            Dreamshift.LOGGER.warn("Could not add authored Still Life {}:{} to the world.", world.id(), spawn.id());
            return;
        }

        Dreamshift.LOGGER.info("Spawned authored Still Life {}:{} using {} seed {} at {}.", world.id(), spawn.id(), spawn.texture(), spawn.corruptionSeed(), spawn.position());
    }

    /**
     * Uses a name-based UUID from the UTF-8 bytes of the prefix, the world id text and the Still
     * Life id. The same pair of ids gives the same UUID on every run, and different ids give
     * different input strings. The method is public so that other code can compute the same id.
     */
    public static UUID entityId(class_2960 worldId, String stillLifeId) {
        return UUID.nameUUIDFromBytes(("DreamshiftAuthoredStillLife:" + worldId + ":" + stillLifeId).getBytes(StandardCharsets.UTF_8));
    }
}
