/*
 * Runs full server ticks to check that a dreamspace's arrival tooltip reaches the player as
 * overlay messages. A datapack dreamspace folder holding a region file, level.dat and
 * dreamspace.json is written under the temp game folder before init, so quiet_room exists when the
 * mod starts. A level is then created under that id, the player is moved into it, and every
 * outgoing packet is captured.
 */
package dev.dorrario.dreamshift.dreamspace.encounter;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import dev.architectury.platform.Platform;
import dev.dorrario.dreamshift.Dreamshift;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.class_2596;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_5363;
import net.minecraft.class_7439;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DreamspaceEncounterManagerTest {
    @TempDir Path dir;

    @Test
    void anArrivalTooltipShowsUnwrappedForItsDurationThenClearsTheBarOnce() throws Exception {
        Platform.setGameFolder(dir);
        // The folder is written before Dreamshift.init so the dreamspace is there when init runs.
        Path world = Files.createDirectories(dir.resolve("world/datapacks/t/data/dreamshift/dreamspaces/quiet_room/region"));
        Files.writeString(world.resolve("r.0.0.mca"), "x");
        Files.writeString(world.getParent().resolve("level.dat"), "");
        // A duration of 2 should give two ticks showing the text and one clearing tick; the
        // parentheses are expected to be stripped before sending.
        Files.writeString(world.getParent().resolve("dreamspace.json"), "{\"arrivalTooltip\": \"(You hear it)\", \"arrivalTooltipTicks\": 2}");
        Dreamshift.init();
        MinecraftServer server = new MinecraftServer(dir, 1L);
        class_5363 stem = server.method_30611().method_30530(class_7924.field_41224).method_10223(new class_2960("minecraft:overworld"));
        class_3218 room = server.createLevel(class_5321.method_29179(class_7924.field_41223, Dreamshift.id("quiet_room")), stem);
        class_3222 player = new class_3222(server, server.method_30002(), new GameProfile(UUID.randomUUID(), "P"));
        server.method_3760().placeNewPlayer(player);
        player.method_14251(room, 0.5, 80, 0.5, 0, 0);
        List<class_2596> packets = new ArrayList<>();
        player.field_13987.setClientReceiver(packets::add);
        // Six ticks leave slack after the three expected overlays, so the assertion also shows
        // that nothing follows the clearing one.
        for (int i = 0; i < 6; i++) server.tickServer();
        // Only overlay messages are counted; the final empty string is the single clear sent when
        // the tooltip expires.
        assertEquals(List.of("You hear it", "You hear it", ""), packets.stream()
                .filter(p -> p instanceof class_7439 message && message.overlay())
                .map(p -> ((class_7439) p).content().getString()).toList());
    }
}
