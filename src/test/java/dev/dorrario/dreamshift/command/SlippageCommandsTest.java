/*
 * Exercises the /dreamshift slippage create, list, force-state, portal-status, render-status,
 * remove and validate replies on the block face the player targets. Two stacked blocks are placed
 * at x 3, and the player is turned so that the west face of the top block is the target. Faces are
 * then created, changed and removed through commands and checked both in chat and through
 * SlippageManager lookups on the same level. The final validate steps show that clearing the lower
 * block makes the marker on the upper one invalid.
 */
package dev.dorrario.dreamshift.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dorrario.dreamshift.slippage.SlippageFace;
import dev.dorrario.dreamshift.slippage.SlippageManager;
import dev.dorrario.dreamshift.slippage.SlippageState;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_3218;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /dreamshift slippage creates, lists, forces, reports on, removes and validates the face the player targets. */
class SlippageCommandsTest {
    @Test
    void slippageCommandsManageTheTargetedFace(@TempDir Path gameFolder) throws Exception {
        // A region file (here holding "x") under custom_dreamspaces/test registers
        // dreamshiftcustom:test, the world that later create and list replies name.
        Files.writeString(Files.createDirectories(gameFolder.resolve("custom_dreamspaces/test/region")).resolve("r.0.0.mca"), "x");
        Launcher host = Launcher.start(gameFolder);
        class_3218 level = host.server().method_30002();
        // The face lives on top; lower is kept as its own position so it can be cleared before the
        // last validate.
        class_2338 top = new class_2338(3, 65, 0), lower = new class_2338(3, 64, 0);
        level.method_8501(lower, class_2246.field_10360.method_9564());
        level.method_8501(top, class_2246.field_10360.method_9564());
        // With 90 passed to method_36456, create finds no targeted face within 8 blocks; -90 then
        // brings the top block's face into reach.
        host.player().method_36456(90.0F);
        assertEquals(List.of("[chat] No targeted block face within 8 blocks."), host.run("/dreamshift slippage create"));
        host.player().method_36456(-90.0F);

        assertEquals(List.of("[chat] Nearby slippage faces: 0"), host.run("/dreamshift slippage list"));
        // Without a world argument the create reply says world=default, while the list below shows
        // the resolved world dreamshiftcustom:test.
        assertTrue(host.run("/dreamshift slippage create").get(0).matches("\\[chat] Created slippage \\w{8} at 3,65,0 face=west world=default"));
        SlippageFace face = SlippageManager.findFaceAt(level, top, class_2350.field_11039);
        // Replies use the first 8 characters of the face's UUID as its short id.
        String id = face.id().toString().substring(0, 8);
        // A second create on the same face is refused and quotes the existing full id.
        assertEquals(List.of("[chat] A slippage face already exists here: " + face.id()), host.run("/dreamshift slippage create"));
        assertEquals(List.of("[chat] Nearby slippage faces: 1", "[chat] - " + id + " 3,65,0 face=west type=PIXEL_SLIT state=PORTAL_OPEN"
                + " variant=0 intensity=1.00 world=dreamshiftcustom:test"), host.run("/dreamshift slippage list"));

        // Forcing WATCHED_SLIT also closes the portal, as both the reply and the portal-status
        // line show.
        assertEquals(List.of("[chat] Forced slippage " + id + " to WATCHED_SLIT. Portal open=false"), host.run("/dreamshift slippage force-state watched_slit"));
        assertEquals(SlippageState.WATCHED_SLIT, SlippageManager.getFace(level, face.id()).state());
        // An unknown state name is rejected; the portal-status check next still expects
        // WATCHED_SLIT.
        assertEquals(List.of("[chat] Unknown slippage state: nope"), host.run("/dreamshift slippage force-state nope"));
        assertTrue(host.run("/dreamshift slippage portal-status").contains("[chat] Targeted slippage " + id + " state=WATCHED_SLIT portal open: false"));
        List<String> render = host.run("/dreamshift slippage render-status");
        assertTrue(render.contains("[chat] [Dreamshift] Slippage render status"));
        // render-status both prints a local header and asks the client for its own report.
        assertTrue(render.contains("[chat] Asked your client for its slippage render status."));

        assertEquals(List.of("[chat] Removed slippage " + id + "."), host.run("/dreamshift slippage remove"));
        assertNull(SlippageManager.findFaceAt(level, top, class_2350.field_11039));
        // Once removed, the face lookup gives null and a second remove finds nothing.
        assertEquals(List.of("[chat] No slippage face on the targeted block face."), host.run("/dreamshift slippage remove"));

        // Naming a world that has no folder is refused before any face is made.
        assertEquals(List.of("[chat] Unknown dreamspace world: dreamshiftcustom:none"), host.run("/dreamshift slippage create dreamshiftcustom:none"));
        assertTrue(host.run("/dreamshift slippage create dreamshiftcustom:test").get(0).endsWith(" world=dreamshiftcustom:test"));
        // A fresh face with both blocks in place passes validation, so 0 markers are removed.
        assertEquals(List.of("[chat] Slippage validation removed 0 invalid marker(s)."), host.run("/dreamshift slippage validate"));
        // Replacing the lower block is enough for validate to drop the marker on top of it,
        // leaving findFaceAt with null.
        level.method_8501(lower, class_2246.field_10124.method_9564());
        assertEquals(List.of("[chat] Slippage validation removed 1 invalid marker(s)."), host.run("/dreamshift slippage validate"));
        assertNull(SlippageManager.findFaceAt(level, top, class_2350.field_11039));
        host.stop();
    }
}
