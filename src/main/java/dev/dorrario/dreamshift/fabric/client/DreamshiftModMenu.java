package dev.dorrario.dreamshift.fabric.client;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import dev.dorrario.dreamshift.client.DreamshiftConfigScreenFactory;

/**
 * The `modmenu` entrypoint: Mod Menu's config button for this mod opens the AutoConfig screen,
 * returning to Mod Menu's list when it closes.
 */
public final class DreamshiftModMenu implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // The factory receives the parent screen, which is where the config screen returns on
        // close.
        return DreamshiftConfigScreenFactory::create;
    }
}
