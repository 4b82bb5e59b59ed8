package dev.dorrario.dreamshift.slip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dorrario.dreamshift.world.DreamspaceDimensions;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /dreamshift slip phases the player, then moves them onto the dreamspace platform with their inventory kept aside. */
class SlipCommandTest {
    @Test
    void slipPhasesThenEntersTheBarePlatform(@TempDir Path gameFolder) throws Exception {
        // A discovered world that random selection never picks (weight 0), and no scene: the slip falls back to the platform.
        Path world = gameFolder.resolve("custom_dreamspaces/still");
        Files.createDirectories(world.resolve("region"));
        Files.writeString(world.resolve("region/r.0.0.mca"), "");
        Files.writeString(world.resolve("dreamspace.json"), "{\"weight\": 0}");
        Launcher host = Launcher.start(gameFolder);
        class_3222 player = host.player();
        // One item in the inventory shows that the inventory is moved aside.
        player.method_31548().method_7394(new class_1799(class_1802.field_8407));

        // Starting the slip prints nothing; the chat line comes only once the player has landed.
        assertEquals(List.of(), host.run("dreamshift slip"));
        host.tick(3);
        assertTrue(SlipTransitionManager.isShifting(player));
        // Both sides skip block collisions (what the collision mixin asks), so the player can sink through the floor.
        assertTrue(DreamshiftPhasingState.shouldBypassBlockCollisions(player));
        assertTrue(DreamshiftPhasingState.shouldBypassBlockCollisions(host.client().field_1724), "the client was told to phase");
        // A second slip while one is under way is refused with a message.
        assertEquals(List.of("[chat] You are already slipping."), host.run("dreamshift slip"));

        host.tick(80);
        player = host.player();
        assertEquals(DreamspaceDimensions.DREAMSPACE_LEVEL, player.method_37908().method_27983());
        // The player lands on the platform center, just above the block at (0, 63, 0) checked
        // next.
        assertEquals(new class_243(0.5, 64.0, 0.5), player.method_19538());
        assertFalse(player.method_37908().method_8320(new class_2338(0, 63, 0)).method_26215(), "the platform holds the player");
        assertTrue(host.sent().contains("[chat] You slipped out of reality (COMMAND)."));
        assertFalse(SlipTransitionManager.isShifting(player));
        // The client stops phasing once the player has landed.
        assertFalse(DreamshiftPhasingState.shouldBypassBlockCollisions(host.client().field_1724));
        assertTrue(player.method_31548().field_7547.stream().allMatch(class_1799::method_7960), "the real-world inventory is kept aside");
        assertTrue(DreamspaceInventoryStorage.get(host.server()).has(player.method_5667()));
        // Slipping from inside a dreamspace is refused.
        assertEquals(List.of("[chat] You are already in a dreamspace."), host.run("dreamshift slip"));
        host.stop();
    }
}
