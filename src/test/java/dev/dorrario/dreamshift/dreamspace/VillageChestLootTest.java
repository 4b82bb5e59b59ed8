/*
 * Writes two empty chest tables into a datapack, launches the host and reads both back through
 * lootData: simple_dungeon still has no pools, while the village table has exactly one.
 */
package dev.dorrario.dreamshift.dreamspace;

import static org.junit.jupiter.api.Assertions.*;

import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The village chest loot tables the server loads get the Industrial Rebirth pool; other tables don't. */
class VillageChestLootTest {
    @Test
    void villageChestTablesGetTheNamedLanternPool(@TempDir Path dir) throws Exception {
        Path tables = dir.resolve("world/datapacks/vanilla/data/minecraft/loot_tables/chests");
        // The dungeon table is the control: both tables start with "pools": [], so any pool found
        // was added when the server loaded them.
        for (String table : List.of("village/village_weaponsmith", "simple_dungeon")) {
            Files.createDirectories(tables.resolve(table).getParent());
            Files.writeString(tables.resolve(table + ".json"), "{\"type\": \"minecraft:chest\", \"pools\": []}");
        }
        Launcher host = Launcher.start(dir);
        class_60 loot = host.server().lootData();

        assertTrue(loot.table(new class_2960("minecraft:chests/simple_dungeon")).orElseThrow().pools().isEmpty());
        List<class_55> pools = loot.table(new class_2960("minecraft:chests/village/village_weaponsmith")).orElseThrow().pools();
        assertEquals(1, pools.size());
        class_55 pool = pools.get(0);
        // The added pool rolls class_44(1.0F) and has the single condition class_219(0.15F); its
        // first entry is field_17515, and the first function on that entry carries the name.
        assertEquals(new class_44(1.0F), pool.rolls());
        assertEquals(List.of(new class_219(0.15F)), pool.conditions());
        class_77 entry = pool.entries().get(0);
        assertEquals(class_1802.field_17515, entry.item());
        assertEquals("Industrial Rebirth", entry.functions().get(0).name().getString());
        host.stop();
    }
}
