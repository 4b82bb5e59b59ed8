/*
 * Tests the compass wording for offsets around a point, and the first catalogue page chosen from
 * registered signal sources by priority.
 */
package dev.dorrario.dreamshift.index;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import dev.architectury.platform.Platform;
import java.nio.file.Path;
import java.util.*;
import net.minecraft.*;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UnwrittenIndexCatalogueTest {
    @TempDir Path dir;

    @Test
    void compassNamesEightDirectionsAndNearby() {
        class_2338 origin = new class_2338(0, 64, 0);
        // Offsets are x, z pairs, with positive z south and negative x west. The target's y of 90
        // differs from the origin's 64, so only horizontal offsets decide the name.
        int[][] offsets = {{0, 5}, {-5, 5}, {-5, 0}, {-5, -5}, {0, -5}, {5, -5}, {5, 0}, {5, 5}, {1, 9}, {0, 0}};
        String[] names = {"south", "southwest", "west", "northwest", "north", "northeast", "east", "southeast", "south", "nearby"};
        for (int i = 0; i < offsets.length; i++) {
            // Offset 1, 9 is named plain south, so a small sideways lean does not make it a
            // diagonal; no offset at all is nearby.
            assertEquals(names[i], UnwrittenIndexCatalogue.compass(origin, new class_2338(offsets[i][0], 90, offsets[i][1])));
        }
    }

    @Test
    void theHighestPrioritySignalWritesTheFirstPage() {
        Platform.setGameFolder(dir);
        MinecraftServer server = new MinecraftServer(dir, 1);
        class_3222 player = new class_3222(server, server.method_30002(), new GameProfile(UUID.randomUUID(), "Reader"));
        server.method_3760().placeNewPlayer(player);
        player.method_5814(0.5, 64, 0.5);
        // With no sources registered, the first page says there is no match.
        assertEquals("No matching entry.", UnwrittenIndexCatalogue.createPages(player).get(0).getString());
        UnwrittenIndexCatalogue.register((who, radius) -> Optional.of(new IndexSignalSource.Signal(new class_2338(40, 64, 0), 95, IndexSignalSource.Kind.FRACTURED_TOOL, null)));
        // Priority 95 at 40 east beats priority 85 at 40 north, so the east signal writes the
        // page.
        UnwrittenIndexCatalogue.register((who, radius) -> Optional.of(new IndexSignalSource.Signal(new class_2338(0, 64, -40), 85, IndexSignalSource.Kind.SLIPPAGE, null)));
        assertEquals("Something east of here has been indexed.", UnwrittenIndexCatalogue.createPages(player).get(0).getString());
        // Sources stay registered across calls; a priority-99 signal at the player's own spot
        // outranks both and reads as nearby.
        UnwrittenIndexCatalogue.register((who, radius) -> Optional.of(new IndexSignalSource.Signal(new class_2338(0, 64, 0), 99, IndexSignalSource.Kind.SLIPPAGE, null)));
        assertEquals("An entry exists nearby.", UnwrittenIndexCatalogue.createPages(player).get(0).getString());
    }
}
