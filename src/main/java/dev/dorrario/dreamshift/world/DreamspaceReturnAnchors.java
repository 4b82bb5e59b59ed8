/*
 * Persists one return position per player UUID as saved data held by the overworld. get loads the
 * store from, or creates it in, the overworld's data store under SAVE_ID. load and method_75
 * convert between the anchor map and a list of compound entries under ENTRIES_KEY. Anchors with a
 * null dimension id or non-finite coordinates or angles are rejected both on load and in put.
 */
package dev.dorrario.dreamshift.world;

import dev.dorrario.dreamshift.Dreamshift;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

final class DreamspaceReturnAnchors extends class_18 {
    private static final String SAVE_ID = "dreamshift_dreamspace_return_anchors";
    private static final String ENTRIES_KEY = "entries";
    private static final String UUID_KEY = "player_uuid";
    private static final String DREAMSPACE_DIMENSION_KEY = "dreamspace_dimension";
    private static final String RETURN_DIMENSION_KEY = "return_dimension";
    private static final String X_KEY = "x";
    private static final String Y_KEY = "y";
    private static final String Z_KEY = "z";
    private static final String YAW_KEY = "yaw";
    private static final String PITCH_KEY = "pitch";
    private static final String TIMESTAMP_KEY = "timestamp";

    /**
     * Player UUID to that player's single anchor; put replaces any earlier one.
     */
    private final Map<UUID, ReturnAnchor> anchors = new HashMap<>();

    /**
     * Always goes through the overworld, whatever dimension the caller is in, so every lookup uses
     * the same store.
     */
    static DreamspaceReturnAnchors get(MinecraftServer server) {
        class_3218 overworld = server.method_30002();
        return overworld.method_17983()
                .method_17924(
                        DreamspaceReturnAnchors::load,
                        DreamspaceReturnAnchors::new,
                        SAVE_ID
                );
    }

    /**
     * Rebuilds the map entry by entry, so one bad entry is logged and skipped instead of failing
     * the whole load. Non-compound tags are ignored. A malformed UUID string throws
     * IllegalArgumentException, which is caught. Anchors with non-finite values are dropped with a
     * warning.
     */
    static DreamspaceReturnAnchors load(class_2487 tag) {
        DreamspaceReturnAnchors storage = new DreamspaceReturnAnchors();
        class_2499 entries = tag.method_10554(ENTRIES_KEY, 10);

        for (class_2520 entryTag : entries) {
            if (!(entryTag instanceof class_2487 entry)) {
                continue;
            }

            try {
                UUID playerId = UUID.fromString(entry.method_10558(UUID_KEY));
                ReturnAnchor anchor = new ReturnAnchor(
                        new class_2960(entry.method_10558(DREAMSPACE_DIMENSION_KEY)),
                        new class_2960(entry.method_10558(RETURN_DIMENSION_KEY)),
                        entry.method_10574(X_KEY),
                        entry.method_10574(Y_KEY),
                        entry.method_10574(Z_KEY),
                        entry.method_10583(YAW_KEY),
                        entry.method_10583(PITCH_KEY),
                        entry.method_10537(TIMESTAMP_KEY)
                );

                if (anchor.isValid()) {
                    storage.anchors.put(playerId, anchor);
                } else {
                    Dreamshift.LOGGER.warn("Skipping non-finite Dreamspace return anchor for {}.", playerId);
                }
            } catch (IllegalArgumentException exception) {
                Dreamshift.LOGGER.warn("Skipping invalid Dreamspace return anchor in saved data.", exception);
            }
        }

        return storage;
    }

    Optional<ReturnAnchor> get(UUID playerId) {
        return Optional.ofNullable(anchors.get(playerId));
    }

    /**
     * An invalid anchor is refused with a warning and any existing anchor for the player stays in
     * place. Otherwise the anchor replaces the old one and the data is flagged for saving.
     */
    void put(UUID playerId, ReturnAnchor anchor) {
        if (!anchor.isValid()) {
            Dreamshift.LOGGER.warn("Refusing to store a non-finite Dreamspace return anchor for {}.", playerId);
            return;
        }

        anchors.put(playerId, anchor);
        method_80();
    }

    /**
     * Flags the data for saving only when an anchor was actually removed.
     */
    void remove(UUID playerId) {
        if (anchors.remove(playerId) != null) {
            method_80();
        }
    }

    /**
     * Writes every anchor as one compound in a fresh list, replacing whatever ENTRIES_KEY held in
     * the given tag; entry order follows HashMap iteration, which load does not depend on.
     */
    public class_2487 method_75(class_2487 tag) {
        class_2499 entries = new class_2499();
        for (Map.Entry<UUID, ReturnAnchor> mapEntry : anchors.entrySet()) {
            ReturnAnchor anchor = mapEntry.getValue();
            class_2487 entry = new class_2487();
            entry.method_10582(UUID_KEY, mapEntry.getKey().toString());
            entry.method_10582(DREAMSPACE_DIMENSION_KEY, anchor.dreamspaceDimensionId().toString());
            entry.method_10582(RETURN_DIMENSION_KEY, anchor.returnDimensionId().toString());
            entry.method_10549(X_KEY, anchor.x());
            entry.method_10549(Y_KEY, anchor.y());
            entry.method_10549(Z_KEY, anchor.z());
            entry.method_10548(YAW_KEY, anchor.yaw());
            entry.method_10548(PITCH_KEY, anchor.pitch());
            entry.method_10544(TIMESTAMP_KEY, anchor.timestamp());
            entries.add(entry);
        }
        tag.method_10566(ENTRIES_KEY, entries);
        return tag;
    }

    /**
     * A player's way back: the Dreamspace dimension it belongs to, the dimension to return to,
     * position and look angles, and a timestamp.
     */
    record ReturnAnchor(
            class_2960 dreamspaceDimensionId,
            class_2960 returnDimensionId,
            double x,
            double y,
            double z,
            float yaw,
            float pitch,
            long timestamp
    ) {
        /**
         * The timestamp is not checked; e.g. an anchor with x = NaN or an infinite yaw is invalid.
         */
        boolean isValid() {
            return dreamspaceDimensionId != null
                    && returnDimensionId != null
                    && Double.isFinite(x)
                    && Double.isFinite(y)
                    && Double.isFinite(z)
                    && Float.isFinite(yaw)
                    && Float.isFinite(pitch);
        }
    }
}
