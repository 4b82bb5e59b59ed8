/*
 * When the main-menu theme is enabled in the config, swaps the vanilla title-screen logo and
 * panorama textures for textures at the same path in the mod's namespace.
 */
package dev.dorrario.dreamshift.client;

import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.config.DreamshiftConfig;

import net.minecraft.class_2960;

public final class DreamshiftMainMenuTheme {
    private static final String TITLE_TEXTURE_PREFIX = "textures/gui/title/";

    private DreamshiftMainMenuTheme() {
    }

    public static class_2960 texture(class_2960 vanillaTexture) {
        return texture(vanillaTexture, DreamshiftConfig.get().enableMainMenuTheme);
    }

    static class_2960 texture(class_2960 vanillaTexture, boolean themeEnabled) {
        if (!themeEnabled || !"minecraft".equals(vanillaTexture.method_12836())) {
            return vanillaTexture;
        }
        if (!vanillaTexture.method_12832().startsWith(TITLE_TEXTURE_PREFIX)) {
            return vanillaTexture;
        }

        String path = vanillaTexture.method_12832();
        boolean themedLogo = path.equals(TITLE_TEXTURE_PREFIX + "minecraft.png")
                || path.equals(TITLE_TEXTURE_PREFIX + "edition.png");
        // For example, minecraft:textures/gui/title/background/panorama_2.png becomes
        // dreamshift:textures/gui/title/background/panorama_2.png, while panorama_overlay.png and
        // textures in other namespaces stay unchanged.
        boolean themedPanorama = path.startsWith(TITLE_TEXTURE_PREFIX + "background/panorama_")
                && path.endsWith(".png")
                && !path.endsWith("panorama_overlay.png");
        return themedLogo || themedPanorama ? Dreamshift.id(path) : vanillaTexture;
    }
}
