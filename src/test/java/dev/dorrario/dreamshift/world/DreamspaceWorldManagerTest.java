/*
 * Checks how dreamspace worlds are discovered and picked. Packaged worlds come from datapack
 * folders under data/<namespace>/dreamspaces/<name>, and custom worlds from custom_dreamspaces
 * folders that hold a region file. Metadata from dreamspace.json or level.dat sets the weight,
 * spawn, environment and generation. Selection draws by weight among enabled, unlocked candidates,
 * can exclude one world, and prefers the least visited world for a player. Each test points the
 * game folder at a fresh temp dir before building a server, because discovery reads from it.
 */
package dev.dorrario.dreamshift.world;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import dev.architectury.platform.Platform;
import dev.dorrario.dreamshift.slippage.FamiliarityTracker;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2507;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DreamspaceWorldManagerTest {
    @TempDir Path dir;

    @BeforeEach
    void gameFolder() {
        Platform.setGameFolder(dir);
    }

    private void packaged(String ns, String world, String file, String content) throws IOException {
        Path path = dir.resolve("world/datapacks/test/data").resolve(ns).resolve("dreamspaces").resolve(world).resolve(file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, content);
    }

    private void custom(String folder, String json) throws IOException {
        Path root = dir.resolve("custom_dreamspaces").resolve(folder);
        Files.createDirectories(root.resolve("region"));
        // The region file is what makes a custom folder count; the empty folder created in the
        // custom-folder test has only the region directory and is not listed.
        Files.writeString(root.resolve("region/r.0.0.mca"), "x");
        if (json != null) Files.writeString(root.resolve("dreamspace.json"), json);
    }

    private static class_2960 id(String id) {
        return new class_2960(id);
    }

    private static Optional<DreamspaceWorld> world(MinecraftServer server, String id) {
        return DreamspaceWorldManager.getWorld(server, id(id));
    }

    @Test
    void packagedDiscoveryReadsMetadataOrDefaults() throws IOException {
        packaged("dreamshift", "alley", "dreamspace.json", "{\"weight\": 3, \"spawnPos\": {\"x\": 10, \"y\": 70, \"z\": -4},"
                + " \"time\": 18000, \"weather\": \"rain\"}");
        packaged("dreamshift", "alley", "level.dat", "");
        packaged("pack", "long_hall", "level.dat", "");
        // Generation names are matched without regard to case, as Familiar_Backrooms maps to
        // FAMILIAR_BACKROOMS below.
        packaged("pack", "exact", "dreamspace.json", "{\"spawnPos\": {\"x\": 1.25, \"y\": 64, \"z\": 2}, \"generation\": \"Familiar_Backrooms\"}");
        packaged("pack", "negative", "dreamspace.json", "{\"weight\": -1}");
        packaged("pack", "unknown_generation", "dreamspace.json", "{\"generation\": \"caves\"}");
        packaged("pack", "broken", "dreamspace.json", "{\"weight\": ");
        MinecraftServer server = new MinecraftServer(dir, 1L);

        // negative, unknown_generation and broken are absent: a negative weight, an unknown
        // generation name or unparsable JSON discards the world. The ids come back in id order
        // here.
        assertEquals(List.of(id("dreamshift:alley"), id("pack:exact"), id("pack:long_hall")), DreamspaceWorldManager.getWorldIds(server));
        DreamspaceWorld alley = world(server, "dreamshift:alley").orElseThrow();
        assertEquals(3, alley.weight());
        assertEquals(new class_2338(10, 70, -4), alley.spawnPos());
        // An integer spawn is centred on its block in x and z for arrival: 10, 70, -4 becomes
        // 10.5, 70, -3.5.
        assertEquals(new class_243(10.5, 70, -3.5), alley.arrivalPos());
        // time and weather from the JSON become the fixed time 18000 and RAIN in the environment;
        // the remaining flags take their default values.
        assertEquals(new DreamspaceEnvironment(Optional.of(18000L), false, DreamspaceWeather.RAIN, true, true), alley.environment());

        DreamspaceWorld hall = world(server, "pack:long_hall").orElseThrow();
        // Without a dreamspace.json, the display name is built from the folder name (long_hall
        // gives Long Hall), the weight is 1, the world is enabled and the spawn falls back to the
        // shared dreamspace spawn.
        assertEquals("Long Hall", hall.displayName());
        assertEquals(1, hall.weight());
        assertTrue(hall.enabled());
        assertEquals(DreamspaceDimensions.DREAMSPACE_SPAWN, hall.spawnPos());

        DreamspaceWorld exact = world(server, "pack:exact").orElseThrow();
        // Because the spawn has a fractional x, the arrival is kept exactly as written, z 2
        // included, instead of being centred.
        assertEquals(new class_243(1.25, 64, 2), exact.arrivalPos());
        assertEquals(DreamspaceGenerationType.FAMILIAR_BACKROOMS, exact.generationType());
        assertTrue(DreamspaceRegistry.isDreamspaceDimension(alley.dimensionKey()));
            }

    @Test
    void customFoldersMapToCustomIdsAndStayUnscripted() throws IOException {
        // "My  World!" and "my world!" both map to dreamshiftcustom:my_world_; only one id is
        // listed, and it carries the weight 2 from the first folder.
        custom("My  World!", "{\"weight\": 2}");
        custom("my world!", null);
        // scripted has encounters and generated sets a generation type; neither appears in the
        // ids, so custom folders with either are not listed.
        custom("scripted", "{\"encounters\": []}");
        custom("generated", "{\"generation\": \"familiar_backrooms\"}");
        Files.createDirectories(dir.resolve("custom_dreamspaces/empty/region"));
        custom("spawned", null);
        class_2487 data = new class_2487();
        data.method_10569("SpawnX", 7);
        data.method_10569("SpawnY", 80);
        data.method_10569("SpawnZ", -9);
        class_2487 root = new class_2487();
        root.method_10566("Data", data);
        // A compressed level.dat whose Data tag holds SpawnX, SpawnY and SpawnZ supplies the spawn
        // when the folder has no dreamspace.json.
        class_2507.writeCompressed(root, dir.resolve("custom_dreamspaces/spawned/level.dat").toFile());
        MinecraftServer server = new MinecraftServer(dir, 1L);

        assertEquals(List.of(id("dreamshiftcustom:my_world_"), id("dreamshiftcustom:spawned")), DreamspaceWorldManager.getWorldIds(server));
        assertEquals(2, world(server, "dreamshiftcustom:my_world_").orElseThrow().weight());
        assertEquals(new class_2338(7, 80, -9), world(server, "dreamshiftcustom:spawned").orElseThrow().spawnPos());
    }

    @Test
    void selectionIsWeightedAmongEnabledUnlockedCandidates() throws IOException {
        packaged("pack", "heavy", "dreamspace.json", "{\"weight\": 3}");
        packaged("pack", "light", "dreamspace.json", "{\"weight\": 1}");
        packaged("pack", "zero", "dreamspace.json", "{\"weight\": 0}");
        packaged("pack", "off", "dreamspace.json", "{\"enabled\": false}");
        packaged("pack", "locked", "dreamspace.json", "{\"requiredItem\": {\"item\": \"minecraft:stick\"}}");
        // familiar uses a generation type, so despite weight 50 it is not among the picks; zero,
        // off and locked are also left out, leaving heavy and light.
        packaged("pack", "familiar", "dreamspace.json", "{\"generation\": \"familiar_backrooms\", \"weight\": 50}");
        MinecraftServer server = new MinecraftServer(dir, 1L);

        Map<class_2960, Integer> picks = new HashMap<>();
        for (int i = 0; i < 2000; i++) {
            picks.merge(DreamspaceWorldManager.getDefaultWorld(server).orElseThrow().id(), 1, Integer::sum);
        }
        assertEquals(2, picks.size(), picks.toString());
        // heavy has weight 3 against light's 1, so about 3/4 of 2000 draws, 1500, should pick it;
        // the window from 1350 to 1650 allows for random spread.
        assertTrue(picks.get(id("pack:heavy")) > 1350 && picks.get(id("pack:heavy")) < 1650, picks.toString());
        for (int i = 0; i < 20; i++) {
            // Excluding heavy leaves light as the only candidate.
            assertEquals(id("pack:light"), DreamspaceWorldManager.getDefaultWorld(server, id("pack:heavy")).orElseThrow().id());
        }
    }

    @Test
    void excludedWorldReturnsWhenItIsTheOnlyCandidateAndNoneMeansEmpty() throws IOException {
        packaged("pack", "only", "dreamspace.json", "{}");
        packaged("pack", "zero", "dreamspace.json", "{\"weight\": 0}");
        MinecraftServer server = new MinecraftServer(dir, 1L);
        // The excluded world is the only candidate with a positive weight, so it is returned
        // anyway rather than nothing.
        assertEquals(id("pack:only"), DreamspaceWorldManager.selectPackaged(server, id("pack:only")).orElseThrow().id());

        Path empty = dir.resolve("other");
        Platform.setGameFolder(empty);
        // A game folder with no dreamspaces gives an empty Optional rather than an error.
        assertEquals(Optional.empty(), DreamspaceWorldManager.getDefaultWorld(new MinecraftServer(empty, 1L)));
    }

    @Test
    void playerSelectionPrefersLeastVisitedWorlds() throws IOException {
        packaged("pack", "heavy", "dreamspace.json", "{\"weight\": 9}");
        packaged("pack", "light", "dreamspace.json", "{\"weight\": 1}");
        MinecraftServer server = new MinecraftServer(dir, 1L);
        class_3222 player = new class_3222(server, server.method_30002(), new GameProfile(UUID.randomUUID(), "Sleeper"));
        server.method_3760().placeNewPlayer(player);
        // One visit to heavy makes light the least visited world, so light wins every draw despite
        // weights of 9 to 1.
        FamiliarityTracker.recordDreamspaceVisit(player, id("pack:heavy"));
        for (int i = 0; i < 20; i++) {
            assertEquals(id("pack:light"), DreamspaceWorldManager.selectPackaged(player, null).orElseThrow().id());
        }
        FamiliarityTracker.recordDreamspaceVisit(player, id("pack:light"));
        FamiliarityTracker.recordDreamspaceVisit(player, id("pack:light"));
        // After two visits to light against one to heavy, heavy is now the least visited and is
        // chosen.
        assertEquals(id("pack:heavy"), DreamspaceWorldManager.selectPackaged(player, null).orElseThrow().id());
    }
}
