/*
 * Builds scene definitions from the JSON elements its reload listener receives and answers lookups
 * against the latest set. On each reload the listener sorts the ids and parses each one with
 * parseScene and its read helpers. It logs and skips any scene that fails, then swaps the whole
 * static scenes map in one assignment. getScene, getRandomScene, getDefaultScene and getScenes all
 * read that shared map, which is empty until init has registered the listener and a reload has
 * run.
 */
package dev.dorrario.dreamshift.scene;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import dev.architectury.registry.ReloadListenerRegistry;
import dev.dorrario.dreamshift.Dreamshift;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_3518;
import net.minecraft.class_3695;
import net.minecraft.class_4309;
import net.minecraft.class_5819;

public final class DreamspaceSceneManager {
    private static final Gson GSON = new Gson();
    private static final String DIRECTORY = "dreamspace_scenes";
    private static final class_2960 LISTENER_ID = Dreamshift.id(DIRECTORY);
    private static final class_2960 DEFAULT_SCENE_ID = Dreamshift.id("test_scene");

    /**
     * Each reload replaces this map as a whole and nothing mutates it in place. Map.copyOf makes
     * it unmodifiable, and its iteration order is not the sorted load order.
     */
    private static Map<class_2960, DreamspaceScene> scenes = Map.of();

    private DreamspaceSceneManager() {
    }

    public static void init() {
        ReloadListenerRegistry.register(class_3264.field_14190, new ReloadListener(), LISTENER_ID);
    }

    public static Optional<DreamspaceScene> getScene(class_2960 id) {
        return Optional.ofNullable(scenes.get(id));
    }

    public static Optional<DreamspaceScene> getRandomScene(class_5819 random) {
        // Disabled scenes and zero-weight scenes are dropped before summing, so they can never be
        // drawn.
        List<DreamspaceScene> enabledScenes = scenes.values()
                .stream()
                .filter(DreamspaceScene::enabled)
                .filter(scene -> scene.weight() > 0)
                .toList();
        int totalWeight = enabledScenes.stream()
                .mapToInt(DreamspaceScene::weight)
                .sum();
        // Covers the cases of no loaded scenes and of scenes that are all disabled or zero weight.
        if (totalWeight <= 0) {
            return Optional.empty();
        }

        int selectedWeight = random.method_43048(totalWeight);
        // Subtracts each weight until the running value goes negative. For weights 3 and 1, a draw
        // of 2 gives 2-3=-1 and picks the first scene, and a draw of 3 gives 0 then -1 and picks
        // the second. Each scene's chance therefore tracks its share of totalWeight when the draw
        // lies in 0 to totalWeight-1.
        for (DreamspaceScene scene : enabledScenes) {
            selectedWeight -= scene.weight();
            if (selectedWeight < 0) {
                return Optional.of(scene);
            }
        }
        // Reached only if the draw was not below totalWeight.
        return Optional.empty();
    }

    public static Optional<DreamspaceScene> getDefaultScene() {
        DreamspaceScene configuredDefault = scenes.get(DEFAULT_SCENE_ID);
        // A disabled test_scene is passed over. Weight plays no part here, so a zero-weight scene
        // can still be the default.
        if (configuredDefault != null && configuredDefault.enabled()) {
            return Optional.of(configuredDefault);
        }

        // The fallback picks the enabled scene whose id string sorts first, which does not depend
        // on map order. It is empty when no scene is enabled.
        return scenes.values()
                .stream()
                .filter(DreamspaceScene::enabled)
                .min(Comparator.comparing(scene -> scene.id().toString()));
    }

    public static List<DreamspaceScene> getScenes() {
        // Returns an unmodifiable snapshot that a later reload does not change.
        return List.copyOf(scenes.values());
    }

    private static DreamspaceScene parseScene(class_2960 id, JsonElement element) {
        JsonObject object = class_3518.method_15295(element, "dreamspace scene");

        // structureId has no fallback key, so any exception from readResourceLocation rejects the
        // whole scene.
        class_2960 structureId = readResourceLocation(object, "structureId");
        // spawnPos wins when present, otherwise spawnOffset is read. readBlockPos throws if that
        // lookup yields null or a non-object, so a scene needs one of the two.
        class_2338 spawnPos = object.has("spawnPos")
                ? readBlockPos(object.get("spawnPos"), "spawnPos")
                : readBlockPos(class_3518.method_52226(object, "spawnOffset"), "spawnOffset");
        // exitPos is optional and stays null when absent.
        class_2338 exitPos = object.has("exitPos")
                ? readBlockPos(object.get("exitPos"), "exitPos")
                : null;
        // ambience takes precedence and ambienceKey is the fallback; with neither present the
        // ambience is null.
        class_2960 ambience = object.has("ambience")
                ? readResourceLocation(object, "ambience")
                : readOptionalResourceLocation(object, "ambienceKey");
        String fogPreset = class_3518.method_15253(object, "fogPreset", "default");
        int weight = class_3518.method_15282(object, "weight", 1);
        boolean enabled = class_3518.method_15258(object, "enabled", true);

        // An exception here is caught by the reload loop, which skips only this scene.
        if (weight < 0) {
            throw new JsonParseException("Scene weight must be 0 or greater");
        }

        return new DreamspaceScene(id, structureId, spawnPos, exitPos, ambience, fogPreset, weight, enabled);
    }

    private static class_2960 readResourceLocation(JsonObject object, String key) {
        String value = class_3518.method_15265(object, key);
        // A null result becomes a JsonParseException naming the key and the raw text, which the
        // reload loop catches.
        class_2960 location = class_2960.method_12829(value);
        if (location == null) {
            throw new JsonParseException("Invalid resource location for " + key + ": " + value);
        }
        return location;
    }

    private static class_2960 readOptionalResourceLocation(JsonObject object, String key) {
        // An absent key gives null rather than an error, but a present, invalid value still
        // throws.
        if (!object.has(key)) {
            return null;
        }
        return readResourceLocation(object, key);
    }

    private static class_2338 readBlockPos(JsonElement element, String key) {
        // Null covers the spawnOffset path when nothing was found, and numbers, strings and arrays
        // are rejected as well.
        if (element == null || !element.isJsonObject()) {
            throw new JsonParseException(key + " must be an object with x, y, and z values");
        }

        JsonObject object = element.getAsJsonObject();
        return new class_2338(
                class_3518.method_15260(object, "x"),
                class_3518.method_15260(object, "y"),
                class_3518.method_15260(object, "z")
        );
    }

    private static final class ReloadListener extends class_4309 {
        private ReloadListener() {
            super(GSON, DIRECTORY);
        }

        @Override
        protected void method_18788(
                Map<class_2960, JsonElement> preparedScenes,
                class_3300 resourceManager,
                class_3695 profiler
        ) {
            Map<class_2960, DreamspaceScene> loadedScenes = new LinkedHashMap<>();
            List<class_2960> sortedIds = new ArrayList<>(preparedScenes.keySet());
            // Sorting by id string makes parsing, and any error logging, happen in the same order
            // on every reload.
            sortedIds.sort(Comparator.comparing(class_2960::toString));

            for (class_2960 id : sortedIds) {
                try {
                    loadedScenes.put(id, parseScene(id, preparedScenes.get(id)));
                } catch (JsonParseException | IllegalArgumentException exception) {
                    Dreamshift.LOGGER.error("Skipping invalid Dreamspace scene {}", id, exception);
                }
            }

            // Assigned only after every id has been tried. If every scene fails, the map becomes
            // empty rather than keeping the previous set.
            scenes = Map.copyOf(loadedScenes);
            Dreamshift.LOGGER.info("Loaded {} Dreamspace scene(s).", scenes.size());
        }
    }
}
