package dev.dorrario.dreamshift.dreamspace;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import net.fabricmc.fabric.api.loot.v2.LootTableEvents;
import net.fabricmc.fabric.api.loot.v2.LootTableSource;
import net.minecraft.class_1802;
import net.minecraft.class_219;
import net.minecraft.class_2960;
import net.minecraft.class_3670;
import net.minecraft.class_44;
import net.minecraft.class_52;
import net.minecraft.class_55;
import net.minecraft.class_77;
import org.junit.jupiter.api.Test;

class IndustrialRebirthLootTest {
    private static class_52.class_53 load(String table) {
        class_52.class_53 builder = new class_52.class_53();
        LootTableEvents.MODIFY.invoker().modifyLootTable(null, null, new class_2960("minecraft", table), builder, LootTableSource.VANILLA);
        return builder;
    }

    @Test
    void villageChestsGetOneRareRollOfTheNamedLantern() {
        IndustrialRebirthLootPlatform.init();
        assertEquals(1, load("chests/village/village_desert_house").pools().size());
        assertTrue(load("chests/simple_dungeon").pools().isEmpty());
        assertTrue(load("chests/village/village_unknown").pools().isEmpty());

        class_55 pool = load("chests/village/village_weaponsmith").pools().get(0);
        assertEquals(new class_44(1.0F), pool.rolls());
        assertEquals(List.of(new class_219(0.15F)), pool.conditions());
        class_77 entry = pool.entries().get(0);
        assertEquals(class_1802.field_17515, entry.item());
        class_3670 name = entry.functions().get(0);
        assertEquals("Industrial Rebirth", name.name().getString());
    }
}
