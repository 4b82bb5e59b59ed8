/*
 * Tracks players whose block collisions are bypassed, in three concurrent sets keyed by player
 * UUID: client phasing, client scripted drags and server scripted drags.
 * shouldBypassBlockCollisions is the one query. It picks the client or server sets from the entity
 * level's method_8608 check, and on the server it also consults SlipTransitionManager.
 */
package dev.dorrario.dreamshift.slip;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_3222;

public final class DreamshiftPhasingState {
    /**
     * Concurrent key sets let different threads add, remove and test members without extra
     * locking.
     */
    private static final Set<UUID> CLIENT_PHASING = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> CLIENT_SCRIPTED_DRAGS = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> SERVER_SCRIPTED_DRAGS = ConcurrentHashMap.newKeySet();

    private DreamshiftPhasingState() {
    }

    public static void setClientPhasing(UUID playerId, boolean phasing) {
        if (phasing) {
            CLIENT_PHASING.add(playerId);
        } else {
            CLIENT_PHASING.remove(playerId);
        }
    }

    public static boolean isClientPhasing(UUID playerId) {
        return CLIENT_PHASING.contains(playerId);
    }

    public static void setClientScriptedDrag(UUID playerId, boolean dragging) {
        updateMembership(CLIENT_SCRIPTED_DRAGS, playerId, dragging);
    }

    public static void setServerScriptedDrag(UUID playerId, boolean dragging) {
        updateMembership(SERVER_SCRIPTED_DRAGS, playerId, dragging);
    }

    public static void clearServerScriptedDrags() {
        SERVER_SCRIPTED_DRAGS.clear();
    }

    public static boolean shouldBypassBlockCollisions(class_1297 entity) {
        // Null, like every non-player entity below, gets false.
        if (entity == null) {
            return false;
        }

        // When this check is true, only class_1657 instances are tested, against the two client
        // sets. The server set and SlipTransitionManager are not consulted.
        if (entity.method_37908().method_8608()) {
            if (entity instanceof class_1657 player) {
                return CLIENT_PHASING.contains(player.method_5667())
                        || CLIENT_SCRIPTED_DRAGS.contains(player.method_5667());
            }
            return false;
        }

        // On this side only class_3222 players can bypass, and either an active slip bypass or a
        // server scripted drag is enough.
        if (entity instanceof class_3222 serverPlayer) {
            return SlipTransitionManager.isCollisionBypassActive(serverPlayer)
                    || SERVER_SCRIPTED_DRAGS.contains(serverPlayer.method_5667());
        }

        return false;
    }

    private static void updateMembership(Set<UUID> set, UUID playerId, boolean present) {
        if (present) {
            set.add(playerId);
        } else {
            set.remove(playerId);
        }
    }
}
