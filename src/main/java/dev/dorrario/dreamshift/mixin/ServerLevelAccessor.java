/*
 * Exposes the entityManager field of class_3218 as a class_5579 typed for class_1297, through a
 * getter Mixin generates.
 */
package dev.dorrario.dreamshift.mixin;

import net.minecraft.class_1297;
import net.minecraft.class_3218;
import net.minecraft.class_5579;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_3218.class)
public interface ServerLevelAccessor {
    @Accessor("entityManager")
    class_5579<class_1297> dreamshift$getEntityManager();
}
