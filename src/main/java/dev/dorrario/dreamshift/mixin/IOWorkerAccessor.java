package dev.dorrario.dreamshift.mixin;

import java.util.Map;

import net.minecraft.class_1923;
import net.minecraft.class_2867;
import net.minecraft.class_4698;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the internal storage and pending write map for {@link class_4698}
 * instances.
 */
@Mixin(class_4698.class)
public interface IOWorkerAccessor {
    /**
     * Storage is the region file storage this worker writes to.
     */
    @Accessor("storage")
    class_2867 dreamshift$getStorage();

    /**
     * Chunks queued for writing but not yet flushed; value type left open.
     */
    @Accessor("pendingWrites")
    Map<class_1923, ?> dreamshift$getPendingWrites();
}
