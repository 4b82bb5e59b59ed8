package dev.dorrario.dreamshift.mixin.client;

import dev.dorrario.dreamshift.client.DreamshiftMainMenuTheme;

import net.minecraft.class_1060;
import net.minecraft.class_2960;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(class_1060.class)
public abstract class TextureManagerMainMenuThemeMixin {
    /**
     * Every texture the title screen draws, its logo, edition and panorama faces included, is
     * fetched here by id, so swapping the id at the head draws the themed one; the theme hands
     * back every other id unchanged.
     */
    @ModifyVariable(method = "getTexture(Lnet/minecraft/class_2960;)Lnet/minecraft/class_1044;", at = @At("HEAD"), argsOnly = true)
    private class_2960 dreamshift$themeTitleTexture(class_2960 texture) {
        // Every getTexture call passes through here, on any screen, so this must stay cheap.
        return DreamshiftMainMenuTheme.texture(texture);
    }
}
