/*
 * Generated getters for the permanentStorage and loadingInbox fields of class_5579; both return
 * wildcard types, so callers do not know their element types.
 */
package dev.dorrario.dreamshift.mixin;

import java.util.Queue;

import net.minecraft.class_5571;
import net.minecraft.class_5579;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_5579.class)
public interface PersistentEntitySectionManagerAccessor {
    @Accessor("permanentStorage")
    class_5571<?> dreamshift$getPermanentStorage();

    @Accessor("loadingInbox")
    Queue<?> dreamshift$getLoadingInbox();
}
