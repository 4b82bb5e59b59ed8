package dev.dorrario.dreamshift.mixin;

import net.minecraft.class_3977;
import net.minecraft.class_4698;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor for the worker field of {@link class_3977}, the IO worker used for
 * chunk persistence.
 */
@Mixin(class_3977.class)
public interface ChunkStorageAccessor {
    /**
     * The worker is the IO queue used to read and flush chunk data.
     */
    @Accessor("worker")
    class_4698 dreamshift$getWorker();
}
