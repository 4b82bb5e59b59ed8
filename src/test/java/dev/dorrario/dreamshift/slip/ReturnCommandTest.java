/*
 * Slips the player by command into a single custom dreamspace and moves them there. It then runs
 * the return command and checks dimension, position and inventory, and that the stored position
 * and stored inventory are both gone.
 */
package dev.dorrario.dreamshift.slip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /dreamshift return brings the player back to where the slip started, with the real-world inventory. */
class ReturnCommandTest {
    @Test
    void returnRestoresPositionAndInventory(@TempDir Path gameFolder) throws Exception {
        Path world = gameFolder.resolve("custom_dreamspaces/still");
        Files.createDirectories(world.resolve("region"));
        Files.writeString(world.resolve("region/r.0.0.mca"), "");
        // Weight 0 keeps the world out of random selection while leaving it available to this
        // slip.
        Files.writeString(world.resolve("dreamspace.json"), "{\"weight\": 0}");
        Launcher host = Launcher.start(gameFolder);
        host.player().method_31548().method_7394(new class_1799(class_1802.field_8407, 3));
        host.move(3.0, 0.0, -3.0);
        host.tick();
        host.run("dreamshift slipnow");
        host.tick(20);
        class_3222 player = host.player();
        assertTrue(RealitySlipManager.isInDreamspace(player));
        assertTrue(RealitySlipManager.hasStoredReturnPosition(player));
        // Moving inside the dreamspace shows that the return uses the stored position, not the
        // current one.
        host.move(1.0, 0.0, 1.0);

        host.run("dreamshift return");
        // The player is fetched again after the return rather than reusing the earlier reference.
        player = host.player();
        assertEquals(class_1937.field_25179, player.method_37908().method_27983());
        // The expected (3.5, 64.0, -2.5) is the earlier move of (3, 0, -3) applied to (0.5, 64.0,
        // 0.5).
        assertEquals(new class_243(3.5, 64.0, -2.5), player.method_19538());
        assertEquals(3, player.method_31548().field_7547.get(0).method_7947());
        assertTrue(player.method_31548().field_7547.get(0).method_31574(class_1802.field_8407));
        // A completed return clears the stored position (so /dreamshift debug then reports it as not stored).
        assertFalse(RealitySlipManager.hasStoredReturnPosition(player));
        assertFalse(DreamspaceInventoryStorage.get(host.server()).has(player.method_5667()));
        host.stop();
    }
}
