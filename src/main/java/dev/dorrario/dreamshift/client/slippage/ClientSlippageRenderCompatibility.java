/*
 * Decides from config and loaded mod ids whether slits need an overlay fallback, and reports the
 * client's slippage capabilities to the server. sendCapabilitiesWhenReady can be called
 * repeatedly. It sends nothing until the client is ready and the server accepts the channel. After
 * one send it latches sentCapabilities until resetSentCapabilities clears it.
 */
package dev.dorrario.dreamshift.client.slippage;

import dev.architectury.networking.NetworkManager;
import dev.architectury.platform.Platform;
import dev.dorrario.dreamshift.client.DreamshiftClientReady;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;

import io.netty.buffer.Unpooled;

import net.minecraft.class_2540;

public final class ClientSlippageRenderCompatibility {
    private static final String[] OPTIMIZED_TERRAIN_MOD_IDS = {
        "iris", "oculus", "sodium", "rubidium", "embeddium"
    };
    private static final String[] FORGE_SODIUM_FORK_IDS = {
        "rubidium", "embeddium"
    };

    private static boolean sentCapabilities;

    private ClientSlippageRenderCompatibility() {}

    public static boolean shouldSuppressSeamlessSlippagePortals() {
        // Always false, so the capabilities packet carries false.
        return false;
    }

    /**
     * True when the overlay fallback is forced by the debug config, an optimized
     * terrain or shader mod is loaded, and no slit mesh hook applies to it.
     */
    public static boolean shouldRenderSlitOverlayFallback() {
        if (!DreamshiftConfig.get().debugSlippageForceOverlayFallback) {
            return false;
        }
        if (fabricWithSodiumSlitMeshHook()) {
            return false;
        }
        if (forgeWithEmbeddiumFamilySlitMeshHook()) {
            return false;
        }
        // Reached only with the debug flag on and neither hook matching. Example: Fabric with iris
        // but not sodium gives true; Forge with embeddium stops at the hook check and gives false.
        return isAnyLoaded(OPTIMIZED_TERRAIN_MOD_IDS);
    }

    public static boolean fabricWithSodiumSlitMeshHook() {
        return Platform.isFabric() && Platform.isModLoaded("sodium");
    }

    public static boolean forgeWithEmbeddiumFamilySlitMeshHook() {
        // Any non-Fabric platform counts here, matched against the fork ids only.
        return !Platform.isFabric() && isAnyLoaded(FORGE_SODIUM_FORK_IDS);
    }

    public static void sendCapabilitiesWhenReady() {
        if (sentCapabilities
            || !DreamshiftClientReady.canUseImmersivePortalsClientWorlds()
            || !NetworkManager.canServerReceive(DreamshiftNetwork.SLIPPAGE_CLIENT_CAPABILITIES)) {
            return;
        }

        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.writeBoolean(shouldSuppressSeamlessSlippagePortals());
        NetworkManager.sendToServer(DreamshiftNetwork.SLIPPAGE_CLIENT_CAPABILITIES, buf);
        // Set only after sendToServer is called, so an early return leaves the next call free to
        // try again.
        sentCapabilities = true;
    }

    public static void resetSentCapabilities() {
        sentCapabilities = false;
    }

    private static boolean isAnyLoaded(String[] modIds) {
        for (String modId : modIds) {
            // Returns at the first loaded id; an empty array gives false.
            if (Platform.isModLoaded(modId)) {
                return true;
            }
        }
        return false;
    }
}
