/*
 * Chooses the return policy for a player's current Dreamspace. An explicitly registered policy
 * comes first. Otherwise the choice comes from whether the Dreamspace world has encounters and
 * whether the player's session began through slippage. The Dreamspace id is taken from the current
 * dimension, then the session, then the raw dimension id.
 */
package dev.dorrario.dreamshift.world;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_2960;
import net.minecraft.class_3222;

/** Maps Dreamspace worlds to their return policies. */
public final class DreamspaceReturnPolicyRegistry {
    /**
     * Registered policies keyed by Dreamspace world id; resolve consults them before any
     * inference.
     */
    private static final Map<class_2960, DreamspaceReturnPolicy> POLICIES = new HashMap<>();

    private DreamspaceReturnPolicyRegistry() {}

    /**
     * Rejects unscripted policies, whose login, sleep and dimension hooks
     * DreamspaceReturnFailsafeManager would bypass. Registering an id again replaces the earlier
     * policy.
     */
    public static void register(class_2960 dreamspaceId, DreamspaceReturnPolicy policy) {
        if (!policy.isScripted()) {
            throw new IllegalArgumentException("Custom dreamspace return policies must be scripted");
        }
        POLICIES.put(dreamspaceId, policy);
    }

    public static void unregister(class_2960 dreamspaceId) {
        POLICIES.remove(dreamspaceId);
    }

    public static DreamspaceReturnPolicy resolve(class_3222 player) {
        Optional<DreamspaceSessionManager.DreamspaceSession> session =
            DreamspaceSessionManager.sessionForPlayer(player.method_5667());
        Optional<class_2960> dimensionWorld = DreamspaceRegistry.worldIdFromDimension(
            player.method_51469().method_27983()
        );
        // The first available source wins: the world mapped from the current dimension, then the
        // session's world, then the dimension's own id.
        class_2960 dreamspaceId = dimensionWorld
            .or(() -> session.map(DreamspaceSessionManager.DreamspaceSession::worldId))
            .orElseGet(() -> player.method_51469().method_27983().method_29177());
        DreamspaceReturnPolicy registered = POLICIES.get(dreamspaceId);
        if (registered != null) {
            return registered;
        }

        Optional<DreamspaceWorld> world = DreamspaceWorldManager.getWorld(
            player.method_5682(),
            dreamspaceId
        );
        // When the id finds no world, the world loaded for the player's current dimension is tried
        // instead.
        if (world.isEmpty()) {
            world = DreamspaceWorldManager.getLoadedWorld(
                player.method_5682(),
                player.method_51469().method_27983()
            );
        }
        // A world counts as scripted when it has at least one encounter; a missing world counts as
        // unscripted.
        boolean scriptedWorld = world.map(value -> !value.encounters().isEmpty()).orElse(false);
        boolean slippageEntry = session.map(value ->
            value.entryKind() == DreamspaceSessionManager.DreamspaceEntryKind.SLIPPAGE
        ).orElse(false);
        return resolvePolicy(registered, scriptedWorld, slippageEntry);
    }

    static DreamspaceReturnPolicy resolvePolicy(
        DreamspaceReturnPolicy registered,
        boolean scriptedWorld,
        boolean slippageEntry
    ) {
        // Precedence is registered, then encounters, then slippage, then unscripted; a world with
        // encounters entered via slippage therefore gets SCRIPTED, not SLIPPAGE_PORTAL.
        if (registered != null) {
            return registered;
        }
        if (scriptedWorld) {
            return DreamspaceReturnPolicy.scripted();
        }
        if (slippageEntry) {
            return DreamspaceReturnPolicy.slippagePortal();
        }
        return DreamspaceReturnPolicy.unscripted();
    }
}
