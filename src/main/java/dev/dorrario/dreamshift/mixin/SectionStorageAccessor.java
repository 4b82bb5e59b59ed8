/*
 * Generated getter for the private worker field of class_4180, returning its class_4698.
 */
package dev.dorrario.dreamshift.mixin;

import net.minecraft.class_4180;
import net.minecraft.class_4698;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_4180.class)
public interface SectionStorageAccessor {
    @Accessor("worker")
    class_4698 dreamshift$getWorker();
}
