/*
 * The regionCache getter returns the live map keyed by long, so code holding it reads and changes
 * the same cached class_2861 entries.
 */
package dev.dorrario.dreamshift.mixin;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import net.minecraft.class_2861;
import net.minecraft.class_2867;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Provides access to the region cache inside {@link class_2867}.
 */
@Mixin(class_2867.class)
public interface RegionFileStorageAccessor {
    @Accessor("regionCache")
    Long2ObjectLinkedOpenHashMap<class_2861> dreamshift$getRegionCache();
}
