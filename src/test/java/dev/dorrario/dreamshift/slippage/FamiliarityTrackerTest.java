/*
 * Tests the familiarity tracker with one server shared by every test in the class and a new player
 * joined before each test. Chunk data is read per level and chunk, and dreamspace visits per
 * server, player UUID and world id. Because that data outlives a single test, each test uses its
 * own far-apart position or world id. The last test builds a second server on the same folder to
 * read back what the first stored.
 */
package dev.dorrario.dreamshift.slippage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import dev.architectury.platform.Platform;
import dev.dorrario.dreamshift.slippage.FamiliarityTracker.DreamspaceStatus;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FamiliarityTrackerTest {
    @TempDir
    static Path dir;
    static MinecraftServer server;
    static class_3218 level;
    class_3222 player;

    @BeforeAll
    static void startServer() {
        Platform.setGameFolder(dir);
        server = new MinecraftServer(dir, 1L);
        level = server.method_30002();
    }

    @BeforeEach
    void join() {
        player = new class_3222(server, level, new GameProfile(UUID.randomUUID(), "Tester"));
        server.method_3760().placeNewPlayer(player);
    }

    @Test
    void everyInteractionAddsAtLeastOnePoint() {
        // Far from the position used by familiarityIsSavedWithTheLevel, so the two tests' scores
        // never share a chunk.
        class_2338 pos = new class_2338(-5_000, 64, 0);
        FamiliarityTracker.recordInteraction(player, pos, 8);
        FamiliarityTracker.recordInteraction(player, pos, 0);
        // Points of 8, 0 and -4 add up as 8 + 1 + 1 = 10: any amount below one still counts as one
        // point.
        FamiliarityTracker.recordInteraction(player, pos, -4);
        assertEquals(10, FamiliarityTracker.get(level, new class_1923(pos)).score());
    }

    @Test
    void dreamspaceVisitsBecomeFamiliarAtThree() {
        class_2960 world = new class_2960("dreamshiftcustom", "test");
        // No visit yet gives MISSING; two visits give RECORDED and the third gives FAMILIAR.
        assertEquals(DreamspaceStatus.MISSING, FamiliarityTracker.dreamspaceStatus(server, player.method_5667(), world));
        FamiliarityTracker.recordDreamspaceVisit(player, world);
        FamiliarityTracker.recordDreamspaceVisit(player, world);
        assertEquals(DreamspaceStatus.RECORDED, FamiliarityTracker.dreamspaceStatus(server, player.method_5667(), world));
        FamiliarityTracker.recordDreamspaceVisit(player, world);
        assertEquals(DreamspaceStatus.FAMILIAR, FamiliarityTracker.dreamspaceStatus(server, player.method_5667(), world));
    }

    @Test
    void familiarityIsSavedWithTheLevel() {
        class_2338 pos = new class_2338(3_000, 64, 3_000);
        // A different world id than the visit-count test, so its single visit is counted alone.
        class_2960 world = new class_2960("dreamshiftcustom", "saved");
        FamiliarityTracker.recordInteraction(player, pos, 4);
        FamiliarityTracker.recordDreamspaceVisit(player, world);
        // After this call a second server is started on the same folder and must report what was
        // recorded here.
        server.method_30002().method_14176(null, true, false);

        MinecraftServer restarted = new MinecraftServer(dir, 1L);
        FamiliarityTracker.FamiliarityData data = FamiliarityTracker.get(restarted.method_30002(), new class_1923(pos));
        assertEquals(4, data.score());
        // The player who interacted is listed as seen in the chunk, and the dreamspace visit count
        // of 1 comes back too.
        assertTrue(data.playersSeen().contains(player.method_5667()));
        assertEquals(1, FamiliarityTracker.dreamspaceVisits(restarted, player.method_5667(), world));
    }
}
