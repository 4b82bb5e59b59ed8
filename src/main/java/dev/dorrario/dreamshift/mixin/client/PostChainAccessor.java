package dev.dorrario.dreamshift.mixin.client;

import java.util.List;

import net.minecraft.class_279;
import net.minecraft.class_283;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the list of passes of a vanilla post chain.
 */
@Mixin(class_279.class)
public interface PostChainAccessor {

    /**
     * Accessor for the private passes field; the returned list is the field itself, not a copy
     * made here.
     */
    @Accessor("passes")
    List<class_283> dreamshift$getPasses();
}
