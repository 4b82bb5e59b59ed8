/*
 * Keeps one behavioural profile per player UUID for the whole server, saved as a list of
 * Player/Profile compound entries. get(MinecraftServer) always resolves to the overworld's data
 * storage, so every dimension shares one map; passing another level to the level overload would
 * open a separate store held by that level.
 */
package dev.dorrario.dreamshift.complex;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

/** Global behavioral profiles, stored with the overworld and shared by every world in the server. */
public final class ComplexProfileStorage extends class_18 {
    private static final String SAVE_ID = "dreamshift_complex_profiles";
    private static final String ENTRIES_KEY = "Profiles";

    private final Map<UUID, PlayerBehavioralProfile> profiles = new HashMap<>();

    public static ComplexProfileStorage get(MinecraftServer server) {
        return get(server.method_30002());
    }

    public static ComplexProfileStorage get(class_3218 overworld) {
        return overworld.method_17983().method_17924(
                ComplexProfileStorage::load,
                ComplexProfileStorage::new,
                SAVE_ID
        );
    }

    public PlayerBehavioralProfile getOrCreate(UUID playerId) {
        // Profiles are created lazily on first write; find below never inserts.
        return profiles.computeIfAbsent(playerId, ignored -> new PlayerBehavioralProfile());
    }

    public Optional<PlayerBehavioralProfile> find(UUID playerId) {
        return Optional.ofNullable(profiles.get(playerId));
    }

    public static ComplexProfileStorage load(class_2487 tag) {
        ComplexProfileStorage storage = new ComplexProfileStorage();
        class_2499 entries = tag.method_10554(ENTRIES_KEY, 10);
        for (class_2520 base : entries) {
            // Entries that are not compounds or lack a Player UUID are skipped; a repeated UUID
            // keeps the later entry.
            if (!(base instanceof class_2487 entry) || !entry.method_25928("Player")) continue;
            storage.profiles.put(entry.method_25926("Player"),
                    PlayerBehavioralProfile.load(entry.method_10562("Profile")));
        }
        return storage;
    }

    @Override
    public class_2487 method_75(class_2487 tag) {
        class_2499 entries = new class_2499();
        profiles.forEach((playerId, profile) -> {
            class_2487 entry = new class_2487();
            // Writes the UUID in the form that load reads back with the matching UUID getter.
            entry.method_25927("Player", playerId);
            entry.method_10566("Profile", profile.save());
            entries.add(entry);
        });
        tag.method_10566(ENTRIES_KEY, entries);
        return tag;
    }
}
