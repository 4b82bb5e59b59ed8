/*
 * Builds a one-roll loot pool that, under a 15% chance condition, adds a single vanilla item
 * custom-named "Industrial Rebirth". It also keeps the set of sixteen vanilla village chest table
 * ids. A caller can test a table id with isVillageChestTable before adding either the built pool
 * or its unbuilt builder.
 */
package dev.dorrario.dreamshift.dreamspace;

import java.util.Set;

import net.minecraft.class_1802;
import net.minecraft.class_219;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3670;
import net.minecraft.class_44;
import net.minecraft.class_55;
import net.minecraft.class_77;

/**
 * Provides the "Industrial Rebirth" item as a rare addition to vanilla village chests.
 */
public final class IndustrialRebirthLoot {
    /**
     * Chance passed to the pool's random condition; on average about 15 of every 100 matching
     * chests get the item.
     */
    public static final float VILLAGE_CHEST_CHANCE = 0.15F;
    public static final Set<class_2960> VILLAGE_CHEST_LOOT_TABLES = Set.of(
            new class_2960("minecraft", "chests/village/village_armorer"),
            new class_2960("minecraft", "chests/village/village_butcher"),
            new class_2960("minecraft", "chests/village/village_cartographer"),
            new class_2960("minecraft", "chests/village/village_desert_house"),
            new class_2960("minecraft", "chests/village/village_fisher"),
            new class_2960("minecraft", "chests/village/village_fletcher"),
            new class_2960("minecraft", "chests/village/village_mason"),
            new class_2960("minecraft", "chests/village/village_plains_house"),
            new class_2960("minecraft", "chests/village/village_savanna_house"),
            new class_2960("minecraft", "chests/village/village_shepherd"),
            new class_2960("minecraft", "chests/village/village_snowy_house"),
            new class_2960("minecraft", "chests/village/village_taiga_house"),
            new class_2960("minecraft", "chests/village/village_tannery"),
            new class_2960("minecraft", "chests/village/village_temple"),
            new class_2960("minecraft", "chests/village/village_toolsmith"),
            new class_2960("minecraft", "chests/village/village_weaponsmith")
    );

    private IndustrialRebirthLoot() {
    }

    /**
     * Exact match on namespace and path, so tables under any other id return false.
     */
    public static boolean isVillageChestTable(class_2960 id) {
        return VILLAGE_CHEST_LOOT_TABLES.contains(id);
    }

    public static class_55 createIndustrialRebirthLootPool() {
        // One roll, gated by the chance condition; the name's style has italics turned off, so the
        // item does not show the slanted text that renamed items otherwise get.
        return class_55.method_347()
                .method_352(class_44.method_32448(1.0F))
                .method_356(class_219.method_932(VILLAGE_CHEST_CHANCE))
                .method_351(class_77.method_411(class_1802.field_17515)
                        .method_438(class_3670.method_35549(class_2561.method_43470("Industrial Rebirth")
                                .method_27694(style -> style.method_10978(false)))))
                .method_355();
    }

    /**
     * The same pool left unbuilt, for hooks that take a builder; a change to the pool has to be
     * made in both methods to keep them alike.
     */
    public static class_55.class_56 createIndustrialRebirthLootPoolBuilder() {
        return class_55.method_347()
                .method_352(class_44.method_32448(1.0F))
                .method_356(class_219.method_932(VILLAGE_CHEST_CHANCE))
                .method_351(class_77.method_411(class_1802.field_17515)
                        .method_438(class_3670.method_35549(class_2561.method_43470("Industrial Rebirth")
                                .method_27694(style -> style.method_10978(false)))));
    }
}
