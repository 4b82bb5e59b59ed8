/*
 * Checks that slipnow, cancelshift, dimensioncheck and the scene list, info, enter and place
 * handlers answer through the command tree. Before the host starts, the game folder gets a custom
 * world weighted 0 and a datapack scene of weight 2 whose structure is a hand-built NBT room
 * holding one block. Later steps move one player in and out of the dreamspace in a fixed order
 * (slipnow, return, scene enter, return, slip then cancel), so each assertion relies on where the
 * previous step left the player.
 */
package dev.dorrario.dreamshift.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import dev.dorrario.dreamshift.slip.SlipTransitionManager;
import dev.dorrario.dreamshift.world.DreamspaceDimensions;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2507;
import net.minecraft.class_2520;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The slipnow, cancelshift, dimensioncheck and scene list|info|enter|place, joined into the command tree. */
class JoinedCommandsTest {
    @Test
    void joinedHandlersRun(@TempDir Path gameFolder) throws Exception {
        Path world = gameFolder.resolve("custom_dreamspaces/still");
        Files.createDirectories(world.resolve("region"));
        Files.writeString(world.resolve("region/r.0.0.mca"), "");
        // A weight of 0 keeps this world from being picked, which is why slipnow below falls back
        // to the scene.
        Files.writeString(world.resolve("dreamspace.json"), "{\"weight\": 0}");
        Path data = gameFolder.resolve("world/datapacks/scenes/data/dreamshift");
        Files.createDirectories(data.resolve("dreamspace_scenes"));
        // The scene's weight of 2 and spawnPos (1, 1, 1) reappear in the list and info replies and
        // in the arrival position.
        Files.writeString(data.resolve("dreamspace_scenes/test_scene.json"),
                "{\"structureId\": \"dreamshift:room\", \"spawnPos\": {\"x\": 1, \"y\": 1, \"z\": 1}, \"weight\": 2}");
        // The room: one bone block at the scene origin's (1, 0, 1).
        class_2487 room = new class_2487(), bone = new class_2487(), block = new class_2487();
        class_2499 palette = new class_2499(), blocks = new class_2499(), pos = new class_2499();
        bone.method_10582("Name", "minecraft:bone_block");
        palette.add(bone);
        // Each coordinate is stored as tag type 3, an int in the NBT format, giving the relative
        // position (1, 0, 1); state 0 indexes the single palette entry.
        for (int c : new int[] {1, 0, 1}) pos.add(new class_2520.Value((byte) 3, c));
        block.method_10566("pos", pos);
        block.method_10569("state", 0);
        blocks.add(block);
        room.method_10566("palette", palette);
        room.method_10566("blocks", blocks);
        // The room is written under the datapack's structures folder, where the scene's
        // structureId dreamshift:room is expected to be found.
        class_2507.writeCompressed(room, data.resolve("structures/room.nbt").toFile());
        Launcher host = Launcher.start(gameFolder);

        // Before any slip, the custom dimension has its key but neither a level stem nor a
        // resolved server level.
        assertEquals(List.of("[chat] Dreamspace dimensions:", "[chat] Dreamspace dreamshiftcustom:still dimension key: dreamshiftcustom:still",
                "[chat] Dreamspace dreamshiftcustom:still level stem present: false", "[chat] Dreamspace dreamshiftcustom:still server level resolved: false"),
                host.run("dreamshift dimensioncheck"));
        assertEquals(List.of("[chat] Dreamspace scenes (1):", "[chat] dreamshift:test_scene (enabled: true, weight: 2)"), host.run("dreamshift scene list"));
        assertEquals(List.of("[chat] Scene dreamshift:test_scene:", "[chat] Structure: dreamshift:room", "[chat] Spawn: 1, 1, 1",
                "[chat] Ambience: none", "[chat] Fog: default", "[chat] Weight: 2", "[chat] Enabled: true"), host.run("dreamshift scene info dreamshift:test_scene"));
        // Outside a dreamspace the place handler refuses, so nothing is placed yet.
        assertEquals(List.of("[chat] Scenes can only be placed in a dreamspace."), host.run("dreamshift scene place dreamshift:test_scene"));

        // slipnow skips the phase; with no world to pick, the default scene is placed and entered.
        host.run("dreamshift slipnow");
        // 12 ticks are enough for the slip to land the player in DREAMSPACE_LEVEL.
        host.tick(12);
        assertEquals(DreamspaceDimensions.DREAMSPACE_LEVEL, host.player().method_37908().method_27983());
        // Worked example: the bone block lands at (1, 64, 1), so the scene origin is at y 64. The
        // spawn (1, 1, 1) then maps to block (1, 65, 1), and the player stands centred at 1.5, 65,
        // 1.5.
        assertEquals(new class_243(1.5, 65.0, 1.5), host.player().method_19538());
        assertEquals(class_2246.field_10166, host.player().method_37908().method_8320(new class_2338(1, 64, 1)).method_26204());
        // Entering already placed the scene, so a second place is refused.
        assertEquals(List.of("[chat] Scene dreamshift:test_scene is already placed."), host.run("dreamshift scene place dreamshift:test_scene"));

        host.run("dreamshift return");
        // Enter slips with reason COMMAND straight into the named scene, then takes the same 12
        // ticks to arrive.
        assertEquals(List.of("[chat] You slipped out of reality (COMMAND) into dreamshift:test_scene."), host.run("dreamshift scene enter dreamshift:test_scene"));
        host.tick(12);
        assertEquals(DreamspaceDimensions.DREAMSPACE_LEVEL, host.player().method_37908().method_27983());

        host.run("dreamshift return");
        host.run("dreamshift slip");
        // After only 5 ticks the slip is still running, so cancelshift has something to cancel.
        host.tick(5);
        assertEquals(List.of("[chat] Your slip was cancelled."), host.run("dreamshift cancelshift"));
        assertFalse(SlipTransitionManager.isShifting(host.player()));
        // A cancelled slip leaves the player in the level where it started.
        assertEquals(class_1937.field_25179, host.player().method_37908().method_27983());
        // With nothing in progress, a second cancel reports that the player is not slipping.
        assertEquals(List.of("[chat] You are not slipping."), host.run("dreamshift cancelshift"));
        host.stop();
    }
}
