// Stand-in for Fabric API's LootTableSource (fabric-loot-api-v2): where a loaded loot table came from.
package net.fabricmc.fabric.api.loot.v2;

public enum LootTableSource {
    // The host loads only the game's own tables.
    VANILLA
}
