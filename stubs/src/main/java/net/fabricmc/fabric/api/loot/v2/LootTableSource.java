// Stand-in for Fabric API's LootTableSource (fabric-loot-api-v2): where a loaded loot table came from.
package net.fabricmc.fabric.api.loot.v2;

public enum LootTableSource {
    /**
     * Fabric API also has MOD and REPLACED; this stub has neither.
     */
    VANILLA,
    // The host has no built-in vanilla pack: every table it loads comes from a data pack.
    DATA_PACK
}
