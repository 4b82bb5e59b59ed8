/*
 * Opens a server-generated book when the item is used outside dreamspace dimensions. The page text
 * comes from UnwrittenIndexCatalogue.createPages and is sent to the player through
 * DreamshiftNetwork with a fresh random id, then the item goes on cooldown.
 */
package dev.dorrario.dreamshift.item;

import dev.dorrario.dreamshift.index.UnwrittenIndexCatalogue;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;
import dev.dorrario.dreamshift.world.DreamspaceDimensions;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public final class UnwrittenIndexItem extends class_1792 {

    /**
     * 200 ticks is ten seconds at the standard 20 ticks per second.
     */
    private static final int COOLDOWN_TICKS = 200;

    public UnwrittenIndexItem(class_1792.class_1793 properties) {
        super(properties);
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 level, class_1657 player, class_1268 hand) {
        class_1799 stack = player.method_5998(hand);
        // Client-side calls stop here; only the server builds and sends pages.
        if (!(player instanceof class_3222 serverPlayer)) {
            return class_1271.method_29237(stack, true);
        }
        if (DreamspaceDimensions.isDreamspaceDimension(level.method_27983())) {
            return class_1271.method_22431(stack);
        }
        // Checked before any pages are generated, so a use during cooldown scans nothing.
        if (player.method_7357().method_7904(this)) {
            return class_1271.method_22431(stack);
        }

        DreamshiftNetwork.sendScriptedBook(
                serverPlayer,
                UUID.randomUUID(),
                class_2561.method_43471("item.dreamshift.unwritten_index"),
                UnwrittenIndexCatalogue.createPages(serverPlayer),
                false
        );

        // The cooldown starts only after a book was sent, so uses refused inside a dreamspace do
        // not start it.
        player.method_7357().method_7906(this, COOLDOWN_TICKS);
        return class_1271.method_22427(stack);
    }

    @Override
    public void method_7851(class_1799 stack, class_1937 level, List<class_2561> tooltip, class_1836 flag) {
        tooltip.add(class_2561.method_43471("item.dreamshift.unwritten_index.lore")
                .method_27692(class_124.field_1063));
    }
}
