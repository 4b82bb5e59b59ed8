/*
 * Runs one long scenario whose steps share the launcher, the hall level and the follower, so their
 * order matters. The fixtures are a datapack world "hall" and a custom world "room". The hall has
 * a region file, a dreamspace.json with one authored observer and one authored still life, and a
 * compressed data/map_7.dat. The room has only a region file. The test then slips into each world
 * in turn and checks installed files, authored entities, map copying and session membership. It
 * ends by checking that both levels and their templates are gone once nobody is online.
 */
package dev.dorrario.dreamshift.world;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import dev.dorrario.dreamshift.entity.DreamspaceObserverEntity;
import dev.dorrario.dreamshift.entity.StillLifeEntity;
import host.Launcher;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.*;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Packaged and custom worlds are discovered, installed into dimensions made at runtime, shared by a follower, retired when vacant; authored content placed. */
class DreamspaceWorldsTest {
    /**
     * Creates the parent folders first, so each fixture in a nested datapack path is written with
     * one call.
     */
    private static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    @Test
    void worldsInstallAreSharedAndRetire(@TempDir Path dir) throws IOException {
        // The test later expects this folder to be reported as dreamshift:hall, the namespace of
        // its data folder.
        Path hall = dir.resolve("world/datapacks/test/data/dreamshift/dreamspaces/hall");
        // The file's content is never read back; only its presence at the installed dimension path
        // is asserted later.
        write(hall.resolve("region/r.0.0.mca"), "chunks");
        // The spawn is at y 70. The watcher's position and appearance, and the sitter's copied
        // name and seed, are each asserted after arrival.
        write(hall.resolve("dreamspace.json"), """
                {"spawnPos": {"x": 0, "y": 70, "z": 0},
                 "authored_observers": [{"id": "watcher", "position": {"x": 4.5, "y": 70, "z": 2.5}, "yaw": 90, "appearance": "black"}],
                 "authored_still_lifes": [{"id": "sitter", "position": {"x": -3.5, "y": 70, "z": 1.5},
                   "texture": "dreamshift:textures/entity/sitter.png", "copiedName": "Sitter", "corruptionSeed": 5}]}""");
        // Builds map data with scale 2, wraps it under "data" and writes it compressed as
        // map_7.dat. A framed map numbered 7 is later expected to receive a copy with scale 2.
        class_2487 map = new class_2487();
        map.method_10569("scale", 2);
        class_2487 mapFile = new class_2487();
        mapFile.method_10566("data", map);
        Files.createDirectories(hall.resolve("data"));
        class_2507.writeCompressed(mapFile, hall.resolve("data/map_7.dat").toFile());
        // The custom world has no dreamspace.json. It is expected under the id
        // dreamshiftcustom:room.
        write(dir.resolve("custom_dreamspaces/room/region/r.0.0.mca"), "chunks");

        Launcher host = Launcher.start(dir);
        MinecraftServer server = host.server();
        // Before any slip neither dimension has a server level, because levels are made at
        // runtime.
        List<String> check = host.run("dreamshift dimensioncheck");
        assertTrue(check.contains("[chat] Dreamspace dreamshift:hall server level resolved: false"), check::toString);
        assertTrue(check.contains("[chat] Dreamspace dreamshiftcustom:room server level resolved: false"), check::toString);

        UUID followerId = UUID.randomUUID();
        // The follower joins the overworld before the leader slips, so it can be drawn into the
        // leader's session later.
        class_3222 follower = new class_3222(server, server.method_30002(), new GameProfile(followerId, "Follower"));
        follower.method_5808(0.5, 64, 0.5, 0, 0);
        server.method_3760().placeNewPlayer(follower);
        host.run("dreamshift slip dreamshift:hall");
        class_2960 hallId = new class_2960("dreamshift:hall");
        class_5321<class_1937> hallKey = DreamspaceRegistry.dimensionKeyFor(hallId);
        // Creating the level may take several ticks, so this polls up to 100 ticks. Without the
        // wait, the level read below could still be null.
        for (int i = 0; i < 100 && server.method_3847(hallKey) == null; i++) host.tick();
        class_3218 level = server.method_3847(hallKey);
        // Lays a floor one block under the spawn at y 70, covering x and z from -8 to 7, before
        // waiting for the leader to arrive.
        for (int x = -8; x < 8; x++) for (int z = -8; z < 8; z++) level.method_8501(new class_2338(x, 69, z), class_2246.field_10360.method_9564());
        // Waits up to 40 more ticks for the leader to reach the new level.
        for (int i = 0; i < 40 && host.player().method_51469() != level; i++) host.tick();
        assertSame(level, host.player().method_51469());
        // The template's region file has been copied into world/dimensions under the world's
        // namespace and path.
        assertTrue(Files.isRegularFile(dir.resolve("world/dimensions/dreamshift/hall/region/r.0.0.mca")));
        assertTrue(host.run("dreamshift dimensioncheck").contains("[chat] Dreamspace dreamshift:hall loaded template: dreamshift:hall"));

        // Authored entities are looked up by the id each manager derives from the world id and the
        // authored id ("watcher", "sitter").
        DreamspaceObserverEntity observer = (DreamspaceObserverEntity) level.method_14190(DreamspaceAuthoredObserverManager.entityId(hallId, "watcher"));
        assertEquals(new class_243(4.5, 70, 2.5), observer.method_19538());
        assertEquals(DreamspaceObserverEntity.Appearance.BLACK, observer.getAppearance());
        StillLifeEntity stillLife = (StillLifeEntity) level.method_14190(DreamspaceAuthoredStillLifeManager.entityId(hallId, "sitter"));
        assertEquals("Sitter", stillLife.getCopiedPlayerName());
        assertEquals(5L, stillLife.getCorruptionSeed());

        // A frame holding map number 7, the template's map, is given a new runtime number. The
        // original number 7 stays on the stack under the tag dreamshift:authored_map_source_id.
        class_1533 frame = new class_1533(class_1299.field_6043, level);
        class_1799 filledMap = new class_1799(class_1802.field_8204);
        filledMap.method_7948().method_10569("map", 7);
        frame.method_6933(filledMap, false);
        level.method_8649(frame);
        int runtimeId = class_1806.method_8003(frame.method_6940());
        assertEquals(7, frame.method_6940().method_7969().method_10550("dreamshift:authored_map_source_id"));
        // The runtime map's data, read from the overworld storage, has scale 2 from map_7.dat, so
        // the template data was copied under the new number.
        class_22 mapData = server.method_30002().method_17983().method_17924(class_22::method_32371, () -> null, class_1806.method_17440(runtimeId));
        assertEquals(2, mapData.method_75(new class_2487()).method_10550("scale"));
        // A player's own map matches no template and stays in its frame.
        class_1533 ownFrame = new class_1533(class_1299.field_6043, level);
        class_1799 ownMap = new class_1799(class_1802.field_8204);
        ownMap.method_7948().method_10569("map", 99);
        ownFrame.method_6933(ownMap, false);
        level.method_8649(ownFrame);
        // The hall has no map_99.dat, so this map keeps the number 99.
        assertEquals(99, class_1806.method_8003(ownFrame.method_6940()));

        // The follower stands where the leader slipped and follows into the leader's session.
        host.tick(100);
        follower = server.method_3760().method_14602(followerId);
        assertSame(level, follower.method_51469());
        assertEquals(Set.of(followerId, host.player().method_5667()),
                DreamspaceSessionManager.sessionForDimension(hallKey).orElseThrow().participants());
        // A participant who quits leaves the session, so it is released once the rest return.
        server.method_3760().remove(follower);
        assertEquals(Set.of(host.player().method_5667()),
                DreamspaceSessionManager.sessionForDimension(hallKey).orElseThrow().participants());
        // The follower rejoins so it can run its own return command below.
        server.method_3760().placeNewPlayer(follower);

        host.run("dreamshift return");
        // The follower runs the return command through the server's dispatcher at permission level
        // 4. The session list is empty only after both participants have returned.
        server.method_3734().method_44252(class_2168.forPlayer(follower, 4), "dreamshift return");
        assertEquals(List.of(), DreamspaceSessionManager.activeSessions());
        // The custom world is entered by its id the same way, with a fixed wait of 80 ticks
        // instead of polling.
        host.run("dreamshift slip dreamshiftcustom:room");
        host.tick(80);
        class_5321<class_1937> roomKey = DreamspaceRegistry.dimensionKeyFor(new class_2960("dreamshiftcustom:room"));
        assertEquals(roomKey, host.player().method_51469().method_27983());
        // The custom template is installed under dimensions/dreamshiftcustom/room, the same layout
        // as the packaged one.
        assertTrue(Files.isRegularFile(dir.resolve("world/dimensions/dreamshiftcustom/room/region/r.0.0.mca")));
        host.run("dreamshift return");
        assertSame(level, server.method_3847(hallKey), "a vacant world stays loaded while players are online");

        // With everyone offline the vacant levels unload and forget their templates.
        host.leave();
        server.method_3760().remove(server.method_3760().method_14602(followerId));
        // Waits 120 ticks with no player online before the leader rejoins and the check runs.
        host.tick(120);
        host.join();
        check = host.run("dreamshift dimensioncheck");
        assertTrue(check.contains("[chat] Dreamspace dreamshift:hall server level resolved: false"), check::toString);
        assertTrue(check.contains("[chat] Dreamspace dreamshiftcustom:room server level resolved: false"), check::toString);
        // No line mentions a loaded template, so both templates were dropped along with their
        // levels.
        assertTrue(check.stream().noneMatch(line -> line.contains("loaded template")), check::toString);
        host.stop();
    }
}
