package dev.dorrario.dreamshift.dreamspace.fabric;

import dev.dorrario.dreamshift.dreamspace.IndustrialRebirthLoot;

import net.fabricmc.fabric.api.loot.v2.LootTableEvents;

public final class IndustrialRebirthLootPlatformImpl {
    private IndustrialRebirthLootPlatformImpl() {
    }

    /** Fabric hands each table's builder to the listener as it loads, so the unbuilt pool is added. */
    public static void init() {
        LootTableEvents.MODIFY.register((resourceManager, lootManager, id, tableBuilder, source) -> {
            // Every loaded table reaches this listener; only village chest tables gain the pool,
            // and the rest pass through unchanged.
            if (IndustrialRebirthLoot.isVillageChestTable(id)) {
                tableBuilder.method_336(IndustrialRebirthLoot.createIndustrialRebirthLootPoolBuilder());
            }
        });
    }
}
