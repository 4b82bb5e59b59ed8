/*
 * Takes a whole hosted game through a face's lifecycle. Nothing spawns while the chunk is
 * unfamiliar, and a face spawns on the two-block column at x 3 once the familiarity threshold
 * drops to 1. The face reaches the client state and is removed on both sides after decay. A second
 * face then sends the player into a per-face instance of the custom dreamspace. Spawn timings are
 * shortened so the run fits in a few hundred ticks.
 */
package dev.dorrario.dreamshift.slippage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dorrario.dreamshift.client.slippage.ClientSlippageState;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_3218;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Slippage faces spawn near players in familiar chunks, reach the client, decay, and lead into their dreamspace. */
class SlippageFacesTest {
    @Test
    void facesSpawnInFamiliarChunksDecayAndOpenIntoTheirDreamspace(@TempDir Path gameFolder) throws Exception {
        // The only custom dreamspace on disk, so the spawned face targets dreamshiftcustom:test.
        Files.writeString(Files.createDirectories(gameFolder.resolve("custom_dreamspaces/test/region")).resolve("r.0.0.mca"), "x");
        Launcher host = Launcher.start(gameFolder);
        class_3218 level = host.server().method_30002();
        level.method_8501(new class_2338(3, 64, 0), class_2246.field_10360.method_9564());
        level.method_8501(new class_2338(3, 65, 0), class_2246.field_10360.method_9564());
        DreamshiftConfig config = DreamshiftConfig.get();
        config.slippageSpawnCheckIntervalTicks = 20;
        config.slippageSpawnMinimumEligibleTicks = 20;
        config.slippageSpawnMaximumEligibleTicks = 40;
        // 200 ticks under the default threshold spawn nothing, since the chunk has not become
        // familiar.
        host.tick(200);
        assertTrue(SlippageSavedData.get(level).all().isEmpty());

        config.familiarityThreshold = 1;
        host.tick(60);
        SlippageFace face = SlippageSavedData.get(level).all().values().iterator().next();
        // The face sits on the upper block of the column and points toward field_11039.
        assertEquals(new class_2338(3, 65, 0), face.pos());
        assertEquals(class_2350.field_11039, face.face());
        assertEquals(SlippageState.PORTAL_OPEN, face.state());
        assertEquals("dreamshiftcustom:test", face.targetWorldId().toString());
        assertTrue(ClientSlippageState.faces().stream().anyMatch(seen -> seen.id().equals(face.id())));

        // 601 ticks are enough for the face to decay; it is gone from the saved data and from the
        // client's list.
        host.tick(601);
        assertFalse(SlippageSavedData.get(level).all().containsKey(face.id()));
        assertTrue(ClientSlippageState.faces().stream().noneMatch(seen -> seen.id().equals(face.id())));

        host.tick(20);
        // A new face spawns within the following 20 ticks; its UUID becomes part of the instance
        // dimension path checked below.
        UUID open = SlippageSavedData.get(level).all().keySet().iterator().next();
        // Moving 2.2 along x takes the player to that face, and 40 ticks later the player is in
        // its instance.
        host.move(2.2, 0, 0);
        host.tick(40);
        assertEquals("dreamshift:instances/dreamshiftcustom/test/" + open, host.player().method_37908().method_27983().method_29177().toString());
        host.stop();
    }
}
