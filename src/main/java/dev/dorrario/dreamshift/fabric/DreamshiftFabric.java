package dev.dorrario.dreamshift.fabric;

import dev.dorrario.dreamshift.Dreamshift;

import net.fabricmc.api.ModInitializer;

/** Fabric's "main" entrypoint; all common setup lives in Dreamshift.init. */
public final class DreamshiftFabric implements ModInitializer {
    @Override
    public void onInitialize() {
        // Fabric calls this once at startup, before any world loads.
        Dreamshift.init();
    }
}
