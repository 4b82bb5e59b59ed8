/*
 * Starts a server whose datapack defines one dreamspace with a given environment JSON. It installs
 * that world's environment into the dreamspace level, moves a player there and records every
 * packet sent to that player. Tests then read the latest class_2761 and class_2668 packets to
 * check the day time and event the player was sent. They check these both while the player is in
 * the dreamspace and after the player moves to the level from method_30002.
 */
package dev.dorrario.dreamshift.world;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import dev.architectury.platform.Platform;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.class_2596;
import net.minecraft.class_2668;
import net.minecraft.class_2761;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DreamspaceEnvironmentManagerTest {
    @TempDir Path dir;
    MinecraftServer server;
    class_3218 dream;
    class_3222 player;
    /**
     * Filled in send order, so the last matching element is the newest packet.
     */
    final List<class_2596> sent = new ArrayList<>();

    /** Starts a server whose packaged world has that environment, installs it in the dreamspace level and moves a player there. */
    private void enterWorld(String name, String environment) throws Exception {
        // The dreamspace folder name comes from the test, giving the world id dreamshift:name used
        // below.
        Path json = dir.resolve("world/datapacks/test/data/dreamshift/dreamspaces/" + name + "/dreamspace.json");
        Files.createDirectories(json.getParent());
        Files.writeString(json, "{\"environment\": " + environment + "}");
        Platform.setGameFolder(dir);
        // Called before the server is built, and again in every test because each test starts its
        // own server.
        DreamspaceEnvironmentManager.init();
        server = new MinecraftServer(dir, 1L);
        dream = server.method_3847(DreamspaceDimensions.DREAMSPACE_LEVEL);
        player = new class_3222(server, server.method_30002(), new GameProfile(UUID.randomUUID(), "Sleeper"));
        server.method_3760().placeNewPlayer(player);
        // Hooked before the move so that packets sent during the move are captured.
        player.field_13987.setClientReceiver(sent::add);
        DreamspaceWorld world = DreamspaceWorldManager.getWorld(server, new class_2960("dreamshift:" + name)).orElseThrow();
        // The environment is installed before the player moves in, so the first packets already
        // carry the pinned values.
        DreamspaceEnvironmentManager.onWorldInstalled(server, dream.method_27983(), world);
        player.method_14251(dream, 0.5, 65, 0.5, 0, 0);
    }

    @Test
    void dreamspaceTimeAndWeatherArePinnedForThePlayerAndRestoredOnLeaving() throws Exception {
        enterWorld("night", "{\"fixedTime\": 18000, \"weather\": \"thunder\"}");
        class_2761 time = last(sent, class_2761.class);
        assertEquals(18000L, time.dayTime());
        assertFalse(time.daylightCycle());
        // The thunder environment is expected to send the field_25653 event with param 1.0.
        assertTrue(sent.stream().anyMatch(p -> p instanceof class_2668 g && g.event() == class_2668.field_25653 && g.param() == 1.0F));

        DreamspaceEnvironmentManager.setRuntimeTimeOverride(server, dream.method_27983(), -1000L);
        for (int i = 0; i < 20; i++) server.tickServer();
        // An override of -1000 is reported as 23000, that is -1000 taken modulo 24000; the test
        // ticks 20 times before reading the latest time packet.
        assertEquals(23000L, last(sent, class_2761.class).dayTime());
        DreamspaceEnvironmentManager.clearRuntimeTimeOverride(server, dream.method_27983());
        for (int i = 0; i < 20; i++) server.tickServer();
        // Clearing the override returns the reported time to the fixed 18000.
        assertEquals(18000L, last(sent, class_2761.class).dayTime());

        class_3218 overworld = server.method_30002();
        overworld.method_29199(1234L);
        player.method_14251(overworld, 0.5, 65, 0.5, 0, 0);
        // On leaving, the player gets that level's own time of 1234, and the event param goes back
        // to 0.0.
        assertEquals(1234L, last(sent, class_2761.class).dayTime());
        assertEquals(0.0F, last(sent, class_2668.class).param());
    }

    @Test
    void unlockedTimeIsSentAsTheLevelsRunningTime() throws Exception {
        enterWorld("noon", "{\"time\": 6000, \"lockTime\": false}");
        // Unlocked time sets daylightCycle to true.
        assertTrue(last(sent, class_2761.class).daylightCycle());

        // The dreamspace reads the overworld's clock, which keeps running.
        server.method_30002().method_29199(7000L);
        for (int i = 0; i < 20; i++) server.tickServer();
        // The sent time is the dream level's running value, which follows the overworld clock set
        // to 7000 and so is at least 7000.
        assertEquals(dream.method_8532(), last(sent, class_2761.class).dayTime());
        assertTrue(dream.method_8532() >= 7000L);
    }

    /**
     * Searches from the end so the newest packet of that type wins, and fails the test if none was
     * sent.
     */
    private static <T> T last(List<class_2596> sent, Class<T> type) {
        for (int i = sent.size() - 1; i >= 0; i--) if (type.isInstance(sent.get(i))) return type.cast(sent.get(i));
        throw new AssertionError("no " + type.getSimpleName() + " in " + sent);
    }
}
