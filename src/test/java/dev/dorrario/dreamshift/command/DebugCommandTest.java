/*
 * Runs the dreamshift debug subcommands against a launched host in a temporary game folder and
 * checks their chat replies. A custom dreamspace folder is laid down before the host starts, so
 * that dreamshiftcustom:still exists. The test then gives two special items, reads the status
 * before and after slipnow, waits 20 ticks for the session to become ACTIVE, and spawns two frames
 * to count. Every step shares one host and one player, so each later assertion depends on the slip
 * made earlier.
 */
package dev.dorrario.dreamshift.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dorrario.dreamshift.dreamspace.DreamspaceSpecialItems;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.class_1299;
import net.minecraft.class_1533;
import net.minecraft.class_3222;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The debug status reports; debug give puts the item in the inventory. */
class DebugCommandTest {
    @Test
    void debugReportsAndGives(@TempDir Path gameFolder) throws Exception {
        // The folder name "still" becomes the dreamspace id dreamshiftcustom:still used by slipnow
        // and in the session line below.
        Path world = gameFolder.resolve("custom_dreamspaces/still");
        Files.createDirectories(world.resolve("region"));
        // An empty region file is all that is written; no real chunk data is needed for the world
        // to be listed.
        Files.writeString(world.resolve("region/r.0.0.mca"), "");
        Launcher host = Launcher.start(gameFolder);

        assertEquals(List.of("[chat] Gave Industrial Rebirth."), host.run("dreamshift debug give industrial_rebirth"));
        assertEquals(List.of("[chat] Gave Stale Light potion."), host.run("dreamshift debug give stale_light"));
        // Each give must leave a matching stack somewhere in the player's field_7547 list, not
        // only report success in chat.
        assertTrue(host.player().method_31548().field_7547.stream().anyMatch(DreamspaceSpecialItems::isIndustrialRebirth));
        assertTrue(host.player().method_31548().field_7547.stream().anyMatch(DreamspaceSpecialItems::isStaleLightPotion));

        List<String> debug = host.run("dreamshift debug");
        assertEquals("[chat] Dreamshift debug:", debug.get(0));
        // containsAll rather than equality lets other status lines appear in any order, and the
        // supplier prints the whole reply if the check fails.
        assertTrue(debug.containsAll(List.of("[chat] Dimension: minecraft:overworld", "[chat] Position: 0, 64, 0",
                "[chat] In a dreamspace: false", "[chat] Slipping now: false")), debug::toString);

        host.run("dreamshift slipnow dreamshiftcustom:still");
        // Read straight after slipnow with no tick in between, which is why Phase ticks is
        // expected to be 0.
        List<String> phase = host.run("dreamshift debug phase-status");
        assertEquals("[chat] Dreamshift phase status:", phase.get(0));
        assertTrue(phase.containsAll(List.of("[chat] Slipping: true", "[chat] Block collisions bypassed: true",
                "[chat] Phase ticks: 0", "[chat] Slip reason: COMMAND")), phase::toString);

        // The 20 ticks let the slip finish, so the session should report state ACTIVE with one
        // participant.
        host.tick(20);
        class_3222 player = host.player();
        List<String> sessions = host.run("dreamshift debug session-status");
        assertEquals("[chat] Dreamspace sessions: 1", sessions.get(0));
        // endsWith is used because the start of the session line is not fixed by this test.
        assertTrue(sessions.get(1).endsWith("dimension=dreamshiftcustom:still world=dreamshiftcustom:still state=ACTIVE participants=1 slippage=none"), sessions::toString);
        assertTrue(sessions.get(2).startsWith("[chat] Your session: "));

        // One frame of each of the two types goes 4 blocks along x from the player, well inside
        // the 128-block radius the reply names.
        for (class_1299<? extends class_1533> type : List.of(class_1299.field_6043, class_1299.field_28401)) {
            class_1533 frame = type.method_5883(player.method_51469());
            frame.method_33574(player.method_19538().method_1031(4.0, 0.0, 0.0));
            player.method_51469().method_8649(frame);
        }
        assertEquals(List.of("[chat] Loaded item frames within 128 blocks: 1 item_frame, 1 glow_item_frame"), host.run("dreamshift debug itemframes"));
        // After the slip, the plain debug report should show the dreamspace dimension and a stored
        // return position.
        assertTrue(host.run("dreamshift debug").containsAll(List.of("[chat] Dimension: dreamshiftcustom:still",
                "[chat] In a dreamspace: true", "[chat] Return position stored: true")));
        host.stop();
    }
}
