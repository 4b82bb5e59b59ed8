/*
 * Exposes the private worker field of class_5565, a class_4698, through a getter that Mixin
 * generates.
 */
package dev.dorrario.dreamshift.mixin;

import net.minecraft.class_4698;
import net.minecraft.class_5565;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_5565.class)
public interface EntityStorageAccessor {
    @Accessor("worker")
    class_4698 dreamshift$getWorker();
}
