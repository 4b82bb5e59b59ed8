/*
 * Grants the overdue advancement in this mod's namespace by completing its "overdue" criterion,
 * and does nothing when the server's advancement lookup returns null.
 */
package dev.dorrario.dreamshift.dreamspace.encounter;

import dev.dorrario.dreamshift.Dreamshift;

import net.minecraft.class_161;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

final class ParagraphAisleAdvancements {
    private static final class_2960 OVERDUE = Dreamshift.id("paragraph_aisle/overdue");

    private ParagraphAisleAdvancements() {
    }

    static void awardOverdue(class_3222 player) {
        class_161 advancement = player.method_5682().method_3851().method_12896(OVERDUE);
        if (advancement != null) {
            player.method_14236().method_12878(advancement, "overdue");
        }
    }
}
