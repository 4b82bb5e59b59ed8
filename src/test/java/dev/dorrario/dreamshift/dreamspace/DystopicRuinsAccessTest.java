/*
 * Checks the special-item tests and the hold-and-return cycle of the access item on a bare
 * MinecraftServer with one player and no launched host. count gives each step a number to check
 * against.
 */
package dev.dorrario.dreamshift.dreamspace;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import dev.architectury.platform.Platform;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DystopicRuinsAccessTest {
    @TempDir Path dir;

    /**
     * Adds method_7947 of every slot whose stack isIndustrialRebirth accepts, so one stack of 2
     * counts as 2.
     */
    private int count(class_1661 inventory) {
        int total = 0;
        for (int slot = 0; slot < inventory.method_5439(); slot++)
            if (DreamspaceSpecialItems.isIndustrialRebirth(inventory.method_5438(slot))) total += inventory.method_5438(slot).method_7947();
        return total;
    }

    @Test
    void specialItemsAreKnownByItemAndExactName() {
        assertTrue(DreamspaceSpecialItems.isIndustrialRebirth(DreamspaceSpecialItems.industrialRebirth()));
        // A match needs both item and name: the right item renamed "Rebirth" fails, and so does a
        // field_8407 stack carrying the exact name.
        assertFalse(DreamspaceSpecialItems.isIndustrialRebirth(DreamspaceSpecialItems.industrialRebirth().method_7977(class_2561.method_43470("Rebirth"))));
        assertFalse(DreamspaceSpecialItems.isIndustrialRebirth(new class_1799(class_1802.field_8407).method_7977(class_2561.method_43470("Industrial Rebirth"))));
        assertTrue(DreamspaceSpecialItems.isStaleLightPotion(DreamspaceSpecialItems.staleLightPotion()));
        assertFalse(DreamspaceSpecialItems.isStaleLightPotion(new class_1799(class_1802.field_8574).method_7977(class_2561.method_43470("Stale Light"))));
    }

    @Test
    void theTransferTakesOneAccessItemHoldsItAndGivesItBack() {
        Platform.setGameFolder(dir);
        MinecraftServer server = new MinecraftServer(dir, 1L);
        class_3222 player = new class_3222(server, server.method_30002(), new GameProfile(UUID.randomUUID(), "P"));
        server.method_3760().placeNewPlayer(player);
        class_1661 inventory = player.method_31548();
        // With an empty inventory there is no access and nothing to take.
        assertFalse(DystopicRuinsAccess.hasAccessForTransfer(player));
        assertFalse(DystopicRuinsAccess.prepareAccessItemForTransfer(player));

        class_1799 pair = DreamspaceSpecialItems.industrialRebirth();
        pair.method_7939(2);
        inventory.method_5447(4, pair);
        // One item of the stack of 2 is taken and held; a second prepare while that item is still
        // held takes no more, so the count stays 1.
        assertTrue(DystopicRuinsAccess.prepareAccessItemForTransfer(player));
        assertEquals(1, count(inventory));
        assertTrue(DystopicRuinsAccess.prepareAccessItemForTransfer(player));
        assertEquals(1, count(inventory));
        DystopicRuinsAccess.restorePendingTransferItem(player);
        assertEquals(2, count(inventory));

        // This leaves one item; preparing now empties slot 4, yet access still holds because the
        // taken item is held for the transfer.
        DreamspaceSpecialItems.removeOneIndustrialRebirth(inventory);
        assertTrue(DystopicRuinsAccess.prepareAccessItemForTransfer(player));
        assertEquals(0, count(inventory));
        assertTrue(inventory.method_5438(4).method_7960());
        assertTrue(DystopicRuinsAccess.hasAccessForTransfer(player));
        DystopicRuinsAccess.restorePendingTransferItem(player);
        assertEquals(1, count(inventory));
        // A second restore finds nothing held, so the count stays 1.
        DystopicRuinsAccess.restorePendingTransferItem(player);
        assertEquals(1, count(inventory));
    }
}
