/*
 * Puts a confirmation screen in front of the first title screen shown on macOS; continuing opens
 * that title screen, and declining quits the game.
 */
package dev.dorrario.dreamshift.client;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_410;
import net.minecraft.class_437;
import net.minecraft.class_442;

public final class DreamshiftMacShaderPortalWarning {
    private static boolean shown;

    private DreamshiftMacShaderPortalWarning() {
    }

    public static class_437 maybeWrapTitleScreen(class_437 incoming) {
        if (shown) {
            return incoming;
        }

        // Other screens and other platforms pass through unchanged without using up the one-time
        // showing.
        if (!(incoming instanceof class_442)) {
            return incoming;
        }

        if (class_156.method_668() != class_156.class_158.field_1137) {
            return incoming;
        }

        // Set before the dialog is built, so any later title screen, including the one reopened
        // after continuing, is returned unwrapped.
        shown = true;
        class_437 titleScreen = incoming;
        return new class_410(continueGame -> {
            class_310 minecraft = class_310.method_1551();
            if (continueGame) {
                minecraft.method_1507(titleScreen);
            } else {
                minecraft.method_1592();
            }
        }, class_2561.method_43471("screen.dreamshift.mac_shader_portals.title"),
                class_2561.method_43471("screen.dreamshift.mac_shader_portals.message"),
                class_2561.method_43471("screen.dreamshift.mac_shader_portals.continue"),
                class_2561.method_43471("menu.quit"));
    }
}
