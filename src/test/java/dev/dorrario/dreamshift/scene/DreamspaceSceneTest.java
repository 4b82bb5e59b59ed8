/*
 * Builds a datapack of eight scene JSON files and two structure files, starts a server, and checks
 * what DreamspaceSceneManager loads, the fallback values it fills in, which scenes a seeded random
 * pick returns, and what ensureScenePlaced reports in each case. Files a, b, c and d load, plus
 * one of the other four. A placement is remembered across calls until the server-stopping event,
 * after which a scene that was refused can be placed.
 */
package dev.dorrario.dreamshift.scene;

import static org.junit.jupiter.api.Assertions.*;

import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.platform.Platform;
import dev.dorrario.dreamshift.scene.DreamspaceScenePlacer.PlacementResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import net.minecraft.*;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DreamspaceSceneTest {
    @TempDir Path dir;

    static class_2960 id(String path) {
        return new class_2960("dreamshift", path);
    }

    @Test
    void scenesParseWithFallbacksSkipInvalidFilesAndPlaceOncePerRun() throws Exception {
        // The shared spawn field is an object; file a instead gives spawnOffset as a plain number
        // next to spawnPos.
        String spawn = "\"spawnOffset\": {\"x\": 0, \"y\": 1, \"z\": 0}";
        Map<String, String> files = Map.of(
                "a", "{\"structureId\": \"dreamshift:room\", \"spawnPos\": {\"x\": 1, \"y\": 2, \"z\": 3}, \"spawnOffset\": 5, \"weight\": 3}",
                "b", "{\"structureId\": \"dreamshift:room\", " + spawn + ", \"ambienceKey\": \"dreamshift:hum\", \"enabled\": false}",
                "c", "{\"structureId\": \"dreamshift:missing\", " + spawn + ", \"weight\": 0, \"exitPos\": {\"x\": 5, \"y\": 6, \"z\": 7}}",
                "d", "{\"structureId\": \"dreamshift:empty\", " + spawn + "}",
                "test_scene", "{\"structureId\": \"dreamshift:room\", " + spawn + ", \"enabled\": false}",
                "negative", "{\"structureId\": \"dreamshift:room\", " + spawn + ", \"weight\": -1}",
                "bad_ambience", "{\"structureId\": \"dreamshift:room\", " + spawn + ", \"ambience\": \"Not Valid\"}",
                "no_spawn", "{\"structureId\": \"dreamshift:room\"}");
        Path scenes = dir.resolve("world/datapacks/test/data/dreamshift/dreamspace_scenes");
        Files.createDirectories(scenes);
        for (Map.Entry<String, String> file : files.entrySet()) Files.writeString(scenes.resolve(file.getKey() + ".json"), file.getValue());
        Path structures = dir.resolve("world/generated/dreamshift/structures");
        Files.createDirectories(structures);
        class_2487 room = new class_2487();
        class_2499 palette = new class_2499(), blocks = new class_2499(), pos = new class_2499();
        class_2487 planks = new class_2487();
        planks.method_10582("Name", "minecraft:oak_planks");
        palette.add(planks);
        // The block position is written as 2, 0, 1; once placed it lands at (2, 64, 1), which puts
        // the structure origin at (0, 64, 0).
        for (int coordinate : new int[] {2, 0, 1}) pos.add(new class_2520.Value((byte) 3, coordinate));
        class_2487 block = new class_2487();
        block.method_10566("pos", pos);
        // State 0 indexes the single palette entry, the oak planks.
        block.method_10569("state", 0);
        blocks.add(block);
        room.method_10566("palette", palette);
        room.method_10566("blocks", blocks);
        class_2507.writeCompressed(room, structures.resolve("room.nbt").toFile());
        // An empty compound, which gives scene d its PLACEMENT_FAILED result.
        class_2507.writeCompressed(new class_2487(), structures.resolve("empty.nbt").toFile());

        Platform.setGameFolder(dir);
        class_1802.bootstrap();
        DreamspaceSceneManager.init();
        DreamspaceScenePlacer.init();
        MinecraftServer server = new MinecraftServer(dir, 1);

        // Five scenes load from eight files: a, b, c and d, plus one of the remaining four.
        assertEquals(5, DreamspaceSceneManager.getScenes().size());
        DreamspaceScene a = DreamspaceSceneManager.getScene(id("a")).orElseThrow();
        // spawnPos (1, 2, 3) resolves to (1, 66, 3), 64 higher in y.
        assertEquals(new class_2338(1, 66, 3), DreamspaceScenePlacer.resolveSpawnPos(a));
        assertEquals("default", a.fogPreset());
        DreamspaceScene b = DreamspaceSceneManager.getScene(id("b")).orElseThrow();
        // ambienceKey is read as the ambience id, and a missing weight falls back to 1.
        assertEquals(id("hum"), b.ambience());
        assertEquals(1, b.weight());
        assertEquals(new class_2338(5, 6, 7), DreamspaceSceneManager.getScene(id("c")).orElseThrow().exitPos());
        assertEquals(a, DreamspaceSceneManager.getDefaultScene().orElseThrow());
        Set<class_2960> picked = new HashSet<>();
        class_5819 random = class_5819.method_43049(3);
        // Over 100 seeded picks only a and d appear: b is disabled, c has weight 0, and the fifth
        // loaded scene is never picked either.
        for (int i = 0; i < 100; i++) picked.add(DreamspaceSceneManager.getRandomScene(random).orElseThrow().id());
        assertEquals(Set.of(id("a"), id("d")), picked);

        class_3218 level = server.method_30002();
        DreamspaceScene d = DreamspaceSceneManager.getScene(id("d")).orElseThrow();
        // c names a structure with no file, d an empty one, and only a has blocks to place.
        assertEquals(PlacementResult.MISSING_STRUCTURE, DreamspaceScenePlacer.ensureScenePlaced(level, DreamspaceSceneManager.getScene(id("c")).orElseThrow()));
        assertEquals(PlacementResult.PLACEMENT_FAILED, DreamspaceScenePlacer.ensureScenePlaced(level, d));
        assertEquals(PlacementResult.PLACED, DreamspaceScenePlacer.ensureScenePlaced(level, a));
        assertTrue(level.method_8320(new class_2338(2, 64, 1)).method_27852(class_2246.field_10161));
        assertEquals(PlacementResult.ALREADY_PLACED, DreamspaceScenePlacer.ensureScenePlaced(level, a));
        // b is refused while a's placement holds the origin.
        assertEquals(PlacementResult.ORIGIN_OCCUPIED, DreamspaceScenePlacer.ensureScenePlaced(level, b));
        // The server-stopping event clears the placement record, so b can be placed afterwards.
        LifecycleEvent.SERVER_STOPPING.invoker().stateChanged(server);
        assertEquals(PlacementResult.PLACED, DreamspaceScenePlacer.ensureScenePlaced(level, b));
    }
}
