/*
 * Stores one return position per player UUID as saved data held by the overworld under SAVE_ID.
 * Each entry is a flat tag holding the UUID, dimension id, coordinates, rotation and game time.
 * load and method_75 mirror each other. load skips entries whose UUID fails to parse or whose
 * values fail isValid, and put refuses invalid positions, so the map holds only records that pass
 * isValid. put and a successful remove call method_80 after changing the map.
 */
package dev.dorrario.dreamshift.slip;

import dev.dorrario.dreamshift.Dreamshift;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_18;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

/**
 * Persists each player's saved return position.
 */
final class SlipReturnStorage extends class_18 {
    private static final String SAVE_ID = "dreamshift_slip_returns";
    private static final String ENTRIES_KEY = "entries";
    private static final String UUID_KEY = "player_uuid";
    private static final String DIMENSION_KEY = "dimension";
    private static final String X_KEY = "x";
    private static final String Y_KEY = "y";
    private static final String Z_KEY = "z";
    private static final String YAW_KEY = "yaw";
    private static final String PITCH_KEY = "pitch";
    private static final String GAME_TIME_KEY = "game_time";

    private final Map<UUID, StoredReturnPosition> returnPositions = new HashMap<>();

    static SlipReturnStorage get(MinecraftServer server) {
        class_3218 overworld = server.method_30002();
        return overworld.method_17983().method_17924(
                SlipReturnStorage::load,
                SlipReturnStorage::new,
                SAVE_ID
        );
    }

    static SlipReturnStorage load(class_2487 tag) {
        SlipReturnStorage storage = new SlipReturnStorage();
        class_2499 entries = tag.method_10554(ENTRIES_KEY, 10);
        for (class_2520 entryTag : entries) {
            if (!(entryTag instanceof class_2487 entry)) {
                continue;
            }

            // A malformed UUID string throws IllegalArgumentException, which is caught so only
            // that entry is skipped.
            try {
                UUID playerId = UUID.fromString(entry.method_10558(UUID_KEY));
                class_2960 dimensionId = new class_2960(entry.method_10558(DIMENSION_KEY));
                StoredReturnPosition position = new StoredReturnPosition(
                        dimensionId,
                        entry.method_10574(X_KEY),
                        entry.method_10574(Y_KEY),
                        entry.method_10574(Z_KEY),
                        entry.method_10583(YAW_KEY),
                        entry.method_10583(PITCH_KEY),
                        entry.method_10537(GAME_TIME_KEY)
                );
                // Non-finite coordinates or rotation are logged and dropped rather than loaded.
                if (position.isValid()) {
                    storage.returnPositions.put(playerId, position);
                } else {
                    Dreamshift.LOGGER.warn("Skipping non-finite Dreamshift return entry for {}.", playerId);
                }
            } catch (IllegalArgumentException exception) {
                Dreamshift.LOGGER.warn("Skipping invalid Dreamshift return entry in saved data.", exception);
            }
        }
        return storage;
    }

    Optional<StoredReturnPosition> get(UUID playerId) {
        return Optional.ofNullable(returnPositions.get(playerId));
    }

    boolean has(UUID playerId) {
        return returnPositions.containsKey(playerId);
    }

    void put(UUID playerId, StoredReturnPosition position) {
        // A rejected position leaves any existing entry for the player unchanged.
        if (!position.isValid()) {
            Dreamshift.LOGGER.warn("Refusing to store a non-finite Dreamshift return entry for {}.", playerId);
            return;
        }
        returnPositions.put(playerId, position);
        method_80();
    }

    void remove(UUID playerId) {
        if (returnPositions.remove(playerId) != null) {
            method_80();
        }
    }

    @Override
    public class_2487 method_75(class_2487 tag) {
        class_2499 entries = new class_2499();
        for (Map.Entry<UUID, StoredReturnPosition> mapEntry : returnPositions.entrySet()) {
            class_2487 entry = new class_2487();
            StoredReturnPosition position = mapEntry.getValue();
            entry.method_10582(UUID_KEY, mapEntry.getKey().toString());
            entry.method_10582(DIMENSION_KEY, position.dimensionId().toString());
            entry.method_10549(X_KEY, position.x());
            entry.method_10549(Y_KEY, position.y());
            entry.method_10549(Z_KEY, position.z());
            entry.method_10548(YAW_KEY, position.yaw());
            entry.method_10548(PITCH_KEY, position.pitch());
            // gameTime is saved and loaded but is never checked by this class.
            entry.method_10544(GAME_TIME_KEY, position.gameTime());
            entries.add(entry);
        }
        tag.method_10566(ENTRIES_KEY, entries);
        return tag;
    }

    record StoredReturnPosition(
            class_2960 dimensionId,
            double x,
            double y,
            double z,
            float yaw,
            float pitch,
            long gameTime
    ) {
        /**
         * Only a null id or a non-finite number fails. Ranges are not checked, so for example y =
         * -5000 still counts as valid.
         */
        boolean isValid() {
            return dimensionId != null
                    && Double.isFinite(x)
                    && Double.isFinite(y)
                    && Double.isFinite(z)
                    && Float.isFinite(yaw)
                    && Float.isFinite(pitch);
        }

        /**
         * Rebuilds the registry key from the stored id; this does not check whether a dimension
         * with that id exists.
         */
        class_5321<class_1937> dimensionKey() {
            return class_5321.method_29179(class_7924.field_41223, dimensionId);
        }
    }
}
