// Stand-in for Mod Menu's ModMenuApi: the `modmenu` entrypoint through which a mod hands out its config screen.
package com.terraformersmc.modmenu.api;

/**
 * Mod Menu gives this method a null-screen default.
 */
public interface ModMenuApi {
    /** The factory Mod Menu calls when the mod's config button is pressed. */
    ConfigScreenFactory<?> getModConfigScreenFactory();
}
