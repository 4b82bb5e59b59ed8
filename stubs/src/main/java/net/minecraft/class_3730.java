// Stand-in for Minecraft's MobSpawnType (intermediary class_3730): only what Dreamshift calls.
package net.minecraft;

public enum class_3730 {
    field_16459, // NATURAL
    field_16472, // CHUNK_GENERATION
    field_16474, // STRUCTURE
    field_16527  // PATROL
}
