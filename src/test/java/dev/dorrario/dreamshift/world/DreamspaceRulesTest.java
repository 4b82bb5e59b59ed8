/*
 * Runs a full client and server through Launcher against a temp game folder holding one custom
 * dreamspace, room, whose environment pins the time to 18000 and the weather to thunder. After
 * slipping in by command, it checks which entities the room admits and how its spawn rules behave.
 * It also checks how the client sees the room's time and weather and what music plays, then
 * returns by command and checks that each of these reverts.
 */
package dev.dorrario.dreamshift.world;

import static org.junit.jupiter.api.Assertions.*;

import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.entity.DreamspaceObserverEntity;
import dev.dorrario.dreamshift.registry.ModEntityTypes;
import dev.dorrario.dreamshift.registry.ModSoundEvents;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.class_1299;
import net.minecraft.class_1540;
import net.minecraft.class_1542;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3730;
import net.minecraft.class_5321;
import net.minecraft.class_638;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Only allowed entities enter a dreamspace; its time and weather are pinned and synced; its music plays and stops. */
class DreamspaceRulesTest {
    /**
     * The dreamshiftcustom:room id comes from the custom_dreamspaces/room folder written below.
     */
    static final class_5321<class_1937> ROOM = DreamspaceRegistry.dimensionKeyFor(new class_2960("dreamshiftcustom", "room"));

    @Test
    void dreamspaceRulesHoldWhileThePlayerIsInside(@TempDir Path dir) throws Exception {
        Path region = Files.createDirectories(dir.resolve("custom_dreamspaces/room/region"));
        // The folder needs a region file to be discovered; compare the empty folder that
        // DreamspaceWorldManagerTest expects to be skipped.
        Files.writeString(region.resolve("r.0.0.mca"), "x");
        Files.writeString(region.resolveSibling("dreamspace.json"), "{\"environment\": {\"fixedTime\": 18000, \"weather\": \"thunder\"}}");
        Launcher host = Launcher.start(dir);
        host.run("/dreamshift slip");
        class_3218 room = null;
        // Ticks for up to 200 rounds until the player reaches the room, paving a 9 by 9 floor at y
        // 63 (x and z from -4 to 4) whenever the level exists, so the arrival spot has ground.
        for (int i = 0; i < 200 && host.player().method_37908() != room; i++) {
            room = host.server().method_3847(ROOM);
            if (room != null) for (class_2338 pos : class_2338.method_10097(new class_2338(-4, 63, -4), new class_2338(4, 63, 4)))
                room.method_8501(pos, class_2246.field_10360.method_9564());
            host.tick();
        }
        assertSame(room, host.player().method_37908());

        class_3218 overworld = host.server().method_30002();
        // By default the room refuses a falling block entity that the overworld accepts, while an
        // item and the observer entity are admitted.
        assertFalse(room.method_8649(new class_1540(class_1299.FALLING_BLOCK, room)));
        assertTrue(overworld.method_8649(new class_1540(class_1299.FALLING_BLOCK, overworld)));
        assertTrue(room.method_8649(new class_1542(room, 0.5, 64, 0.5, new class_1799(class_1802.field_8407))));
        assertTrue(room.method_8649(new DreamspaceObserverEntity(ModEntityTypes.DREAMSPACE_OBSERVER.get(), room)));
        assertFalse(DreamspaceEntityPolicy.shouldBlockSpawnRules(room, class_3730.field_16459));
        // Turning allowDreamspaceNpcSpawning on flips both checks: the falling block is now
        // admitted, and shouldBlockSpawnRules answers true for the room but still false for the
        // overworld.
        DreamshiftConfig.get().allowDreamspaceNpcSpawning = true;
        assertTrue(room.method_8649(new class_1540(class_1299.FALLING_BLOCK, room)));
        assertTrue(DreamspaceEntityPolicy.shouldBlockSpawnRules(room, class_3730.field_16459));
        assertFalse(DreamspaceEntityPolicy.shouldBlockSpawnRules(overworld, class_3730.field_16459));

        class_638 seen = host.client().field_1687;
        // The client's level shows the pinned time 18000, and method_8478 reads 1.0 under the
        // thunder setting; 60 more ticks leave the time unchanged.
        assertEquals(18000L, seen.method_8532());
        assertEquals(1.0F, seen.method_8478(1.0F));
        host.tick(60);
        assertEquals(18000L, seen.method_8532());
        List<String> playing = host.client().method_1483().playing().stream().map(Object::toString).toList();
        assertEquals(1, playing.size());
        // Exactly one sound is playing, and its description starts with the id of one of the
        // dreamspace music tracks followed by a space.
        assertTrue(ModSoundEvents.DREAMSPACE_MUSIC_TRACKS.stream().anyMatch(track -> playing.get(0).startsWith(track.getId() + " ")), playing::toString);

        host.run("/dreamshift return");
        host.tick();
        seen = host.client().field_1687;
        // After the return the client follows the overworld's time again, method_8478 reads 0.0
        // and no sound remains.
        assertEquals(overworld.method_8532(), seen.method_8532());
        assertEquals(0.0F, seen.method_8478(1.0F));
        assertTrue(host.client().method_1483().playing().isEmpty());
        host.stop();
    }
}
