/*
 * Works out which path draws slippage slits on the client and prints that to the local player as
 * chat lines, along with the server-reported flags. slitTerrainBackend picks the first match in a
 * fixed order: disabled by config, then the Sodium hook, then the Forge hook, else the vanilla
 * baked model. showInChat adds the overlay condition that SlippageFaceRenderer uses outside legacy
 * mode, plus any debug flags that are on. It then echoes its three server values unchanged.
 */
package dev.dorrario.dreamshift.client.slippage;

import dev.dorrario.dreamshift.config.DreamshiftConfig;

import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Reports which renderers are active for slit chunks / client-side overlay.
 */
public final class SlippageRenderBackendStatus {
    public enum SlitTerrainBackend {
        VANILLA_BAKED_MODEL,
        SODIUM_BAKED_MODEL,
        FORGE_EMBEDDIUM_BAKED_MODEL,
        /** {@link DreamshiftConfig#enableSlippageFaces} is off. */
        DISABLED
    }

    private SlippageRenderBackendStatus() {
    }

    public static SlitTerrainBackend slitTerrainBackend() {
        DreamshiftConfig config = DreamshiftConfig.get();
        if (!config.enableSlippageFaces) {
            return SlitTerrainBackend.DISABLED;
        }
        // The Sodium check comes first, so it wins if both hooks report true.
        if (ClientSlippageRenderCompatibility.fabricWithSodiumSlitMeshHook()) {
            return SlitTerrainBackend.SODIUM_BAKED_MODEL;
        }
        if (ClientSlippageRenderCompatibility.forgeWithEmbeddiumFamilySlitMeshHook()) {
            return SlitTerrainBackend.FORGE_EMBEDDIUM_BAKED_MODEL;
        }
        return SlitTerrainBackend.VANILLA_BAKED_MODEL;
    }

    /**
     * Shows the status block in chat for the local player.
     *
     * @param minecraft               client
     * @param serverSeamlessSlippage  whether the server allows seamless slippage portals
     * @param anyPlayerShaderSuppress whether any online player forces legacy slippage entry
     * @param executorShaderSuppress  whether the executing player is registered as shader-suppressing
     */
    public static void showInChat(
            class_310 minecraft,
            boolean serverSeamlessSlippage,
            boolean anyPlayerShaderSuppress,
            boolean executorShaderSuppress
    ) {
        // line sends through field_1724, so with no such player nothing is printed.
        if (minecraft.field_1724 == null) {
            return;
        }
        DreamshiftConfig config = DreamshiftConfig.get();
        SlitTerrainBackend slit = slitTerrainBackend();
        // This is the same test render applies outside legacy mode; config.legacyMode is not part
        // of it.
        boolean overlay = config.enableSlippageOverlayRenderer && ClientSlippageRenderCompatibility.shouldRenderSlitOverlayFallback();

        line(minecraft, "[Dreamshift] Slippage render status");
        line(minecraft, "  Slit terrain (client): " + slit);
        line(minecraft, "  Translucent overlay pass: " + (overlay ? "FALLBACK_OVERLAY" : "OFF (canonical baked slit)"));
        // Each debug line appears only when its flag is set.
        if (config.debugSlippageForceOverlayFallback) {
            line(minecraft, "  debugSlippageForceOverlayFallback=true (diagnostic only)");
        }
        if (config.debugSlippageOverlayDepthHack) {
            line(minecraft, "  debugSlippageOverlayDepthHack=true (overlay may ignore depth if drawn)");
        }
        line(minecraft, "  Fabric+Sodium chunk slit hook: " + ClientSlippageRenderCompatibility.fabricWithSodiumSlitMeshHook());
        line(minecraft, "  Forge+Embeddium/Rubidium chunk slit hook: " + ClientSlippageRenderCompatibility.forgeWithEmbeddiumFamilySlitMeshHook());
        line(minecraft, "  Seamless slippage portals suppressed (client policy): "
                + ClientSlippageRenderCompatibility.shouldSuppressSeamlessSlippagePortals());
        line(minecraft, "  --- server (executing player) ---");
        line(minecraft, "  Seamless IP slippage portals allowed: " + serverSeamlessSlippage);
        line(minecraft, "  Any online player forces legacy slippage entry: " + anyPlayerShaderSuppress);
        line(minecraft, "  You are registered as shader-suppressing seamless: " + executorShaderSuppress);
    }

    private static void line(class_310 minecraft, String text) {
        // Each call adds one message holding the plain text.
        minecraft.field_1724.method_7353(class_2561.method_43470(text), false);
    }
}
