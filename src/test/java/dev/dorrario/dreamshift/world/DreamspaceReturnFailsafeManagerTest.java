/*
 * Drives the return failsafe on an in-memory server. Each test starts with a player standing in a
 * custom dreamspace level built from the overworld stem, with a block placed at the overworld
 * spawn. The tests then check when the player is sent back: the bounds of the random unscripted
 * duration, fatal falls, a damage grace period after a return, sleep and dimension changes
 * governed by a policy, the config switch that stops the timer, login handling and anchor cleanup.
 * init is called once for the class, before any server is built.
 */
package dev.dorrario.dreamshift.world;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import dev.architectury.platform.Platform;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import net.minecraft.class_1282;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_5363;
import net.minecraft.class_5819;
import net.minecraft.class_7924;
import net.minecraft.class_8110;
import net.minecraft.class_8111;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DreamspaceReturnFailsafeManagerTest {
    @TempDir Path dir;
    MinecraftServer server;
    class_3218 dreamspace;
    class_3222 player;

    @BeforeAll
    static void init() {
        DreamspaceReturnFailsafeManager.init();
    }

    @BeforeEach
    void setUp() {
        Platform.setGameFolder(dir);
        // Cleared before every test because theConfigCanPreventTheUnscriptedReturnTimer sets it to
        // true.
        DreamshiftConfig.get().preventDreamspaceReturnTimer = false;
        server = new MinecraftServer(dir, 1L);
        server.method_30002().setSpawnPos(new class_2338(0, 65, 0));
        // A block directly under the spawn point gives a returned player something to stand on.
        server.method_30002().method_8501(new class_2338(0, 64, 0), class_2246.field_10360.method_9564());
        class_5363 stem = server.method_30611().method_30530(class_7924.field_41224).method_10223(new class_2960("minecraft:overworld"));
        // The level uses the dreamshiftcustom namespace, so the registry treats it as a
        // dreamspace, and it is unscripted unless a policy is registered for it.
        dreamspace = server.createLevel(class_5321.method_29179(class_7924.field_41223, new class_2960("dreamshiftcustom:test")), stem);
        player = new class_3222(server, server.method_30002(), new GameProfile(UUID.randomUUID(), "Sleeper"));
        server.method_3760().placeNewPlayer(player);
        player.method_14251(dreamspace, 0.5, 80, 0.5, 0, 0);
    }

    private boolean inDreamspace() {
        return player.method_51469() == dreamspace;
    }

    private void hurt(class_5321<class_8110> type, float amount) {
        player.field_6008 = 0;
        player.method_5643(new class_1282(type, null), amount);
    }

    @Test
    void unscriptedDurationIsInclusiveBetweenConfiguredBounds() {
        DreamshiftConfig.get().unscriptedDreamspaceMinDurationTicks = 10;
        DreamshiftConfig.get().unscriptedDreamspaceMaxDurationTicks = 12;
        Set<Integer> seen = new TreeSet<>();
        class_5819 random = class_5819.method_43049(5L);
        // 200 draws from a fixed seed reach every value in the 10 to 12 range, which shows that
        // both bounds are inclusive.
        for (int i = 0; i < 200; i++) seen.add(DreamspaceReturnFailsafeManager.randomUnscriptedDurationTicks(random));
        assertEquals(Set.of(10, 11, 12), seen);
    }

    @Test
    void aFallReturnsThePlayerOnlyWhenItWouldKill() {
        // Starting from 20 health, a 5-point fall leaves 15 and the player stays inside.
        hurt(class_8111.FALL, 5);
        assertEquals(15, player.method_6032());
        assertTrue(inDreamspace());
        // A 15-point fall would bring health to 0, so the failsafe returns the player instead and
        // the damage is not applied, leaving 15.
        hurt(class_8111.FALL, 15);
        assertEquals(15, player.method_6032());
        assertFalse(inDreamspace());
    }

    @Test
    void damageIsIgnoredDuringTheGraceAfterAReturn() {
        player.method_14251(server.method_30002(), 0.5, 65, 0.5, 0, 0);
        // The player is moved to the overworld first, as in a real return, and only then
        // protected.
        DreamspaceReturnFailsafeManager.protectAfterReturn(player);
        hurt(class_8111.GENERIC, 50);
        // Health is still at its maximum, so the 50-point hit was ignored entirely.
        assertEquals(player.method_6063(), player.method_6032());
        // 21 ticks outlast the grace period, after which a 5-point hit lands normally.
        for (int i = 0; i < 21; i++) server.tickServer();
        hurt(class_8111.GENERIC, 5);
        assertEquals(player.method_6063() - 5, player.method_6032());
    }

    @Test
    void sleepFollowsThePolicyAction() {
        class_2960 id = new class_2960("dreamshiftcustom:test");
        // A one-element array lets the anonymous policy read the current action while the test
        // switches it between calls.
        DreamspaceReturnPolicy.ScriptedAction[] action = {DreamspaceReturnPolicy.ScriptedAction.HANDLED};
        DreamspaceReturnPolicyRegistry.register(id, new DreamspaceReturnPolicy() {
            @Override public boolean isScripted() { return true; }
            @Override public ScriptedAction onSleepAttempt(class_3222 p) { return action[0]; }
        });
        // HANDLED makes the manager consume the sleep attempt (true) and keep the player in the
        // dreamspace; ALLOW below returns false so normal sleep goes ahead.
        assertTrue(DreamspaceReturnFailsafeManager.handleSleepAttempt(player));
        assertTrue(inDreamspace());
        action[0] = DreamspaceReturnPolicy.ScriptedAction.ALLOW;
        assertFalse(DreamspaceReturnFailsafeManager.handleSleepAttempt(player));
        DreamspaceReturnPolicyRegistry.unregister(id);
        // With the registered policy removed, the fallback policy does not block a dimension
        // change, so the attempt returns false.
        assertFalse(DreamspaceReturnFailsafeManager.handleDimensionChangeAttempt(player, dreamspace.method_27983()));
        player.method_14251(server.method_30002(), 0.5, 65, 0.5, 0, 0);
        // Once the player stands in the overworld, the manager does not intercept sleep.
        assertFalse(DreamspaceReturnFailsafeManager.handleSleepAttempt(player));
    }

    @Test
    void theConfigCanPreventTheUnscriptedReturnTimer() {
        // Min and max are both 5 ticks, so without the flag the timer would fire within the 10
        // ticks below; the player still being inside shows the flag suppresses it.
        DreamshiftConfig.get().unscriptedDreamspaceMinDurationTicks = 5;
        DreamshiftConfig.get().unscriptedDreamspaceMaxDurationTicks = 5;
        DreamshiftConfig.get().preventDreamspaceReturnTimer = true;
        for (int i = 0; i < 10; i++) server.tickServer();
        assertTrue(inDreamspace());
    }

    @Test
    void loginReturnsOrRescuesDreamspacePlayers() {
        class_3222 sleeper = new class_3222(server, dreamspace, new GameProfile(UUID.randomUUID(), "Sleeper"));
        server.method_3760().placeNewPlayer(sleeper);
        // A player whose saved level is a dreamspace is moved to the overworld at login.
        assertSame(server.method_30002(), sleeper.method_51469());

        class_3218 overworld = server.method_30002();
        class_3222 lost = new class_3222(server, overworld, new GameProfile(UUID.randomUUID(), "Lost"));
        // Neither the dreamspace nor the home dimension in this anchor exists, so login cannot
        // honour it. The player lands on the overworld spawn (x 0.5 from spawn x 0, y 65), and the
        // anchor is discarded.
        DreamspaceReturnAnchors.get(server).put(lost.method_5667(), new DreamspaceReturnAnchors.ReturnAnchor(
                new class_2960("dreamshift:gone"), new class_2960("dreamshift:missing_home"), 9, 9, 9, 0, 0, 0));
        server.method_3760().placeNewPlayer(lost);
        assertEquals(0.5, lost.method_23317());
        assertEquals(65, lost.method_23318());
        assertTrue(DreamspaceReturnFailsafeManager.getSavedReturnAnchor(lost).isEmpty());
    }

    @Test
    void leavingADreamspaceDropsTheSavedAnchor() {
        DreamspaceReturnAnchors.get(server).put(player.method_5667(), new DreamspaceReturnAnchors.ReturnAnchor(
                new class_2960("dreamshiftcustom:test"), class_1937.field_25179.method_29177(), 1, 65, 1, 0, 0, 0));
        // Teleporting out of the dreamspace removes the anchor that was stored while the player
        // was inside.
        player.method_14251(server.method_30002(), 0.5, 65, 0.5, 0, 0);
        assertTrue(DreamspaceReturnFailsafeManager.getSavedReturnAnchor(player).isEmpty());
    }
}
