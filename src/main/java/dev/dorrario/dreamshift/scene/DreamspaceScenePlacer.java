/*
 * Places a scene's structure template into the given level at the fixed SCENE_ORIGIN and remembers
 * which scene occupies that origin until the server stops. ensureScenePlaced and clearPlacedScenes
 * share PLACED_SCENES and placedSceneAtOrigin under the class lock. The first successful placement
 * claims the origin. After that, the same scene reports ALREADY_PLACED and every other scene
 * reports ORIGIN_OCCUPIED until the SERVER_STOPPING hook registered in init clears both.
 */
package dev.dorrario.dreamshift.scene;

import dev.architectury.event.events.common.LifecycleEvent;
import dev.dorrario.dreamshift.Dreamshift;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3492;
import net.minecraft.class_3499;
import net.minecraft.server.MinecraftServer;

public final class DreamspaceScenePlacer {
    public static final class_2338 SCENE_ORIGIN = new class_2338(0, 64, 0);

    /**
     * Because only one scene can claim the origin, this set holds at most one id between clears.
     */
    private static final Set<class_2960> PLACED_SCENES = new HashSet<>();
    private static class_2960 placedSceneAtOrigin;

    private DreamspaceScenePlacer() {
    }

    public static void init() {
        LifecycleEvent.SERVER_STOPPING.register((MinecraftServer server) -> clearPlacedScenes());
    }

    public static synchronized PlacementResult ensureScenePlaced(class_3218 dreamspace, DreamspaceScene scene) {
        if (PLACED_SCENES.contains(scene.id())) {
            return PlacementResult.ALREADY_PLACED;
        }

        if (placedSceneAtOrigin != null && !placedSceneAtOrigin.equals(scene.id())) {
            Dreamshift.LOGGER.warn(
                    "Could not place Dreamspace scene {} because scene {} already owns the fixed Dreamspace origin.",
                    scene.id(),
                    placedSceneAtOrigin
            );
            return PlacementResult.ORIGIN_OCCUPIED;
        }

        // A missing template records nothing, so a later call can try again.
        Optional<class_3499> template = dreamspace.method_14183().method_15094(scene.structureId());
        if (template.isEmpty()) {
            Dreamshift.LOGGER.warn(
                    "Could not place Dreamspace scene {} because structure template {} was not found.",
                    scene.id(),
                    scene.structureId()
            );
            return PlacementResult.MISSING_STRUCTURE;
        }

        class_3492 settings = new class_3492();
        boolean placed = template.get().method_15172(
                dreamspace,
                SCENE_ORIGIN,
                SCENE_ORIGIN,
                settings,
                dreamspace.method_8409(),
                2
        );
        // A failed placement also records nothing, which leaves the origin free for this scene or
        // another.
        if (!placed) {
            Dreamshift.LOGGER.warn(
                    "Structure template {} failed to place for Dreamspace scene {}.",
                    scene.structureId(),
                    scene.id()
            );
            return PlacementResult.PLACEMENT_FAILED;
        }

        // Both fields are set only after a successful placement.
        PLACED_SCENES.add(scene.id());
        placedSceneAtOrigin = scene.id();
        Dreamshift.LOGGER.info(
                "Placed Dreamspace scene {} structure {} at {}.",
                scene.id(),
                scene.structureId(),
                SCENE_ORIGIN
        );
        return PlacementResult.PLACED;
    }

    public static class_2338 resolveSpawnPos(DreamspaceScene scene) {
        // Uses SCENE_ORIGIN and the scene's spawnPos only, without checking whether the scene was
        // placed.
        return SCENE_ORIGIN.method_10081(scene.spawnPos());
    }

    /**
     * Synchronized like ensureScenePlaced, so a stop cannot interleave with a placement in
     * progress.
     */
    private static synchronized void clearPlacedScenes() {
        PLACED_SCENES.clear();
        placedSceneAtOrigin = null;
    }

    public enum PlacementResult {
        PLACED,
        ALREADY_PLACED,
        MISSING_STRUCTURE,
        PLACEMENT_FAILED,
        ORIGIN_OCCUPIED
    }
}
