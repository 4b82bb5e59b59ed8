/*
 * Walks one player through every return route in turn, reusing a custom world "room" whose region
 * file holds a single character. Each round enters with slipIn, triggers one failsafe and checks
 * the result with assertBackAt. assertBackAt expects the overworld at the given x, y 64, and
 * method_6032 equal to 20. Config fields are changed between rounds, so later rounds depend on the
 * values set earlier. The last round restarts the launcher while the player is inside the room.
 */
package dev.dorrario.dreamshift.world;

import static org.junit.jupiter.api.Assertions.*;

import dev.dorrario.dreamshift.config.DreamshiftConfig;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Death, void, fatal falls and sleep in a dreamspace return the player; so does the unscripted timer; login rescues. */
class ReturnFailsafesTest {
    /**
     * Built from the same id the launcher gives the custom world, so inRoom can compare dimension
     * keys directly.
     */
    static final class_5321<class_1937> ROOM = DreamspaceRegistry.dimensionKeyFor(new class_2960("dreamshiftcustom", "room"));
    Launcher host;

    boolean inRoom() {
        return host.player().method_37908().method_27983().equals(ROOM);
    }

    // Slips into the room, laying a floor under its arrival point once its level exists.
    void slipIn(boolean floor) {
        host.run("/dreamshift slip");
        // Polls up to 200 ticks. Once the level exists, it relays the 9 by 9 floor at y 63 (x and
        // z from -4 to 4) on every tick until the player is inside.
        for (int i = 0; i < 200 && !inRoom(); i++) {
            class_3218 room = host.server().method_3847(ROOM);
            if (floor && room != null) for (class_2338 pos : class_2338.method_10097(new class_2338(-4, 63, -4), new class_2338(4, 63, 4)))
                room.method_8501(pos, class_2246.field_10360.method_9564());
            host.tick();
        }
        assertTrue(inRoom());
        host.tick(5);
    }

    void assertBackAt(double x) {
        assertEquals(class_1937.field_25179, host.player().method_37908().method_27983());
        assertEquals(x, host.player().method_23317(), 1e-6);
        assertEquals(64.0, host.player().method_23318(), 1e-6);
        assertEquals(20.0F, host.player().method_6032());
    }

    @Test
    void everyFailsafeBringsThePlayerBack(@TempDir Path dir) throws Exception {
        Path region = Files.createDirectories(dir.resolve("custom_dreamspaces/room/region"));
        Files.writeString(region.resolve("r.0.0.mca"), "x");
        Files.writeString(region.resolveSibling("dreamspace.json"), "{}");
        host = Launcher.start(dir);
        DreamshiftConfig.get().allowSlipFromRandom = false;

        // With no floor the player falls, and the void failsafe must bring them back within 200
        // ticks.
        slipIn(false);
        for (int i = 0; i < 200 && inRoom(); i++) host.tick();
        assertBackAt(0.5);

        slipIn(true);
        assertEquals(64.0, host.player().method_23318(), 1e-6);
        // 100 damage is far past what the player can take, so this round checks the death route.
        host.player().method_5643(host.player().method_48923().method_48830(), 100.0F);
        assertBackAt(0.5);

        slipIn(true);
        // From y 100 the player falls 36 blocks to the floor whose top is y 64, a fatal fall.
        host.player().method_5859(0.5, 100.0, 0.5);
        for (int i = 0; i < 100 && inRoom(); i++) host.tick();
        assertBackAt(0.5);

        slipIn(true);
        assertTrue(DreamspaceReturnFailsafeManager.handleSleepAttempt(host.player()));
        assertBackAt(0.5);

        // With the timer fixed at 40 ticks, the 5 ticks in slipIn plus 30 more make 35, still
        // inside. Ten more make 45, which is past the limit.
        DreamshiftConfig.get().unscriptedDreamspaceMinDurationTicks = 40;
        DreamshiftConfig.get().unscriptedDreamspaceMaxDurationTicks = 40;
        slipIn(true);
        host.tick(30);
        assertTrue(inRoom());
        host.tick(10);
        assertBackAt(0.5);

        // A timer this long never fires here. Moving 3 blocks first shows the player is returned
        // to where the slip began, x 3.5.
        DreamshiftConfig.get().unscriptedDreamspaceMinDurationTicks = 100000;
        DreamshiftConfig.get().unscriptedDreamspaceMaxDurationTicks = 100000;
        host.move(3.0, 0.0, 0.0);
        slipIn(true);
        host.stop();
        // Restarts on the same folder while the player is still in the room; the first tick after
        // login must rescue them.
        host = Launcher.start(dir);
        host.tick();
        assertBackAt(3.5);
        host.stop();
    }
}
