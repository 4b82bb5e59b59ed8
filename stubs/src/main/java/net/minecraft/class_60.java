// Stand-in for Minecraft's LootDataManager (intermediary class_60): the loot tables the server loaded from its data packs.
package net.minecraft;

import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import net.fabricmc.fabric.api.loot.v2.LootTableEvents;
import net.fabricmc.fabric.api.loot.v2.LootTableSource;

public class class_60 {
    private final Map<class_2960, class_52.class_53> tables = new TreeMap<>();

    // host-side (reload): each loot_tables/<path>.json of the data packs becomes the table <ns>:<path>, handed to
    // Fabric's MODIFY event as it loads. Decoding the file's own pools is left out: a table holds what listeners add.
    public void reload(class_3300 resources) {
        tables.clear();
        for (class_2960 file : resources.method_14488("loot_tables", id -> id.method_12832().endsWith(".json")).keySet()) {
            String path = file.method_12832();
            class_2960 id = new class_2960(file.method_12836(), path.substring("loot_tables/".length(), path.length() - ".json".length()));
            class_52.class_53 table = new class_52.class_53();
            LootTableEvents.MODIFY.invoker().modifyLootTable(resources, this, id, table, LootTableSource.DATA_PACK);
            tables.put(id, table);
        }
    }

    // host-side (getLootTable)
    public Optional<class_52.class_53> table(class_2960 id) { return Optional.ofNullable(tables.get(id)); }
}
