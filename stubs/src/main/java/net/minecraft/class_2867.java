// Stand-in for Minecraft's RegionFileStorage (intermediary class_2867): a region folder's cache of open files.
package net.minecraft;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

public class class_2867 {
    // The stand-in reads no region files, so the cache of open ones stays empty.
    private final Long2ObjectLinkedOpenHashMap<class_2861> regionCache = new Long2ObjectLinkedOpenHashMap<>();
}
