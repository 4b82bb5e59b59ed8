// Stand-in for Minecraft's ServerChunkCache (intermediary class_3215): loads chunks of a server level and saves it.
package net.minecraft;

public class class_3215 {
    /** chunkMap */
    public final class_3898 field_17254;
    private final class_3218 level;
    private final class_3227 lightEngine = new class_3227();

    public class_3215(class_3218 level, class_3898 chunkMap) {
        this.level = level;
        this.field_17254 = chunkMap;
    }

    /** getChunk: with load set, loads the chunk (generation is left out: its unset blocks stay air). */
    public void method_12121(int chunkX, int chunkZ, class_2806 status, boolean load) {
        // The status is ignored and no chunk is returned, unlike the game's getChunk.
        if (load) level.loadChunk(chunkX, chunkZ);
    }

    /** addRegionTicket: loads the chunks within radius of pos. */
    public <T> void method_17297(class_3230<T> type, class_1923 pos, int radius, T value) {
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) level.loadChunk(pos.field_9181 + x, pos.field_9180 + z);
        }
    }

    /** save: writes the level's saved data. */
    public void method_17298(boolean flush) { level.method_17983().save(); }

    /** getLightEngine */
    public class_3227 method_17293() { return lightEngine; }
}
