/*
 * Drives the natural slip triggers on a real server built once for the class. The server runs on a
 * temporary game folder that holds one custom dreamspace world and has a block under the spawn
 * point. The session, cooldown, random and fall trigger hooks are initialised before any player
 * exists. Each test gets a freshly reloaded config and a new player. It then either asks a trigger
 * whether it would fire, or ticks the server and reads the slip state. After each test the
 * player's slip is cancelled, and only then is the player removed.
 */
package dev.dorrario.dreamshift.slip.trigger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import dev.architectury.platform.Platform;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.slip.SlipReason;
import dev.dorrario.dreamshift.slip.SlipTransitionManager;
import dev.dorrario.dreamshift.world.DreamspaceSessionManager;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NaturalSlipTriggersTest {
    /**
     * Static, so every test in the class shares this one folder and the server built on it.
     */
    @TempDir
    static Path dir;
    static MinecraftServer server;
    DreamshiftConfig config;
    class_3222 player;

    @BeforeAll
    static void startServer() throws Exception {
        Platform.setGameFolder(dir);
        // One custom dreamspace world, so a slip has somewhere to go.
        Path region = Files.createDirectories(dir.resolve("custom_dreamspaces/test/region"));
        Files.writeString(region.resolve("r.0.0.mca"), "x");
        server = new MinecraftServer(dir, 1L);
        // The block at (0, 63, 0) lies directly below where join puts each player, at y 64.
        server.method_30002().method_8501(new class_2338(0, 63, 0), class_2246.field_10360.method_9564());
        // All four init calls run once for the whole class, after the server exists and before the
        // first player joins.
        DreamspaceSessionManager.init();
        NaturalSlipCooldowns.init();
        RandomSlipTrigger.init();
        FallSlipTrigger.init();
    }

    @BeforeEach
    void joinPlayer() {
        // Reloaded before every test because the tests write straight into the fields of the
        // object get() returns.
        DreamshiftConfig.reload();
        config = DreamshiftConfig.get();
        player = join();
    }

    @AfterEach
    void quit() {
        // Cancelled first, so a slip the test started is ended while the player is still on the
        // server.
        SlipTransitionManager.cancelSlip(player);
        server.method_3760().remove(player);
    }

    /**
     * Each call makes a player with a new random UUID, so per-player state such as cooldowns is
     * not shared between players.
     */
    private static class_3222 join() {
        class_3222 p = new class_3222(server, server.method_30002(), new GameProfile(UUID.randomUUID(), "Tester"));
        server.method_3760().placeNewPlayer(p);
        p.method_5814(0.5, 64.0, 0.5);
        // This is the flag that randomRollNeedsAGroundedEligiblePlayer turns off to make the
        // player ungrounded.
        p.method_24830(true);
        return p;
    }

    private static void tick(int times) {
        for (int i = 0; i < times; i++) server.tickServer();
    }

    @Test
    void cooldownCountsDownPerTickAndClearsOnQuit() {
        // With 2 cooldown ticks, one server tick leaves 1 and a second leaves 0.
        config.slipCooldownTicks = 2;
        NaturalSlipCooldowns.start(player);
        tick(1);
        assertEquals(1, NaturalSlipCooldowns.getTicks(player));
        tick(1);
        assertEquals(0, NaturalSlipCooldowns.getTicks(player));

        config.slipCooldownTicks = 100;
        NaturalSlipCooldowns.start(player);
        // Removing the player drops the cooldown at once, so getTicks reads 0 though about 100
        // ticks were still left.
        server.method_3760().remove(player);
        assertEquals(0, NaturalSlipCooldowns.getTicks(player));
    }

    @Test
    void randomRollNeedsAGroundedEligiblePlayer() {
        // Each blocking condition is set on its own and undone before the next, so every
        // assertFalse comes from that one condition.
        assertTrue(RandomSlipTrigger.wouldTrigger(player));
        player.method_24830(false);
        assertFalse(RandomSlipTrigger.wouldTrigger(player));
        player.method_24830(true);

        player.setSpectator(true);
        assertFalse(RandomSlipTrigger.wouldTrigger(player));
        player.setSpectator(false);

        config.blockedDimensions.add("minecraft:overworld");
        assertFalse(RandomSlipTrigger.wouldTrigger(player));
        config.blockedDimensions.clear();

        // The cooldown is left running here; removing the player in quit clears it, as the
        // cooldown test shows.
        NaturalSlipCooldowns.start(player);
        assertFalse(RandomSlipTrigger.wouldTrigger(player));
    }

    @Test
    void randomSlipRollsOncePerIntervalWithTheConfiguredChance() {
        config.randomSlipRollIntervalTicks = 3;
        config.randomSlipBaseChance = 1.0;
        // A multiplier of 0.0 stops the roll due at tick 3 even with a base chance of 1.0.
        config.slipChanceMultiplier = 0.0;
        tick(3);
        assertFalse(SlipTransitionManager.isShifting(player));

        config.slipChanceMultiplier = 1.0;
        // Rolls come every third tick, so ticks 4 and 5 roll nothing and only tick 6 starts the
        // slip.
        tick(2);
        assertFalse(SlipTransitionManager.isShifting(player));
        tick(1);
        assertEquals(SlipReason.RANDOM, SlipTransitionManager.getSlipReason(player));
    }

    @Test
    void voidFallTriggersAtTheMarginBelowTheWorldBottom() {
        player.method_24830(false);
        player.method_5814(0.5, -79.9, 0.5);
        assertFalse(FallSlipTrigger.wouldTrigger(player));
        // -80.0 is the first height that counts; -79.9 is still above the margin.
        player.method_5814(0.5, -80.0, 0.5);
        assertTrue(FallSlipTrigger.wouldTrigger(player));
        // Each of these two settings alone blocks an otherwise valid void fall.
        config.minimumDaysBeforeSlip = 1;
        assertFalse(FallSlipTrigger.wouldTrigger(player));
        config.minimumDaysBeforeSlip = 0;
        config.allowSlipFromVoid = false;
        assertFalse(FallSlipTrigger.wouldTrigger(player));
    }

    @Test
    void voidFallStartsASlipAndHoldsTheFall() {
        player.method_5814(0.5, -80.0, 0.5);
        tick(1);
        assertEquals(SlipReason.VOID_FALL, SlipTransitionManager.getSlipReason(player));

        // After one more tick field_1351 reads 0.0 while field_1352 and field_1350 stay positive,
        // so only one component of the pushed motion is stopped.
        player.method_18800(0.3, -1.0, 0.2);
        tick(1);
        class_243 motion = player.method_18798();
        assertEquals(0.0, motion.field_1351);
        assertTrue(motion.field_1352 > 0.0 && motion.field_1350 > 0.0);
    }

    @Test
    void refusedVoidSlipStartsTheCooldown() {
        class_3222 leader = join();
        // With a COMMAND slip already running for a second player, the first player's void fall is
        // refused instead of starting a slip.
        assertTrue(SlipTransitionManager.startSlip(leader, SlipReason.COMMAND, true));
        player.method_5814(0.5, -80.0, 0.5);
        tick(1);
        assertFalse(SlipTransitionManager.isShifting(player));
        // The cooldown still holds its full configured value, so the refusal starts it within that
        // same tick.
        assertEquals(config.slipCooldownTicks, NaturalSlipCooldowns.getTicks(player));
        // The leader is not handled by the quit hook, so the test ends its slip and removes it
        // here.
        SlipTransitionManager.cancelSlip(leader);
        server.method_3760().remove(leader);
    }
}
