// Stand-in for Minecraft's GameProfileCache (intermediary class_3312): profiles of players seen, kept in usercache.json.
package net.minecraft;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public class class_3312 {
    private final Path file;
    private final Map<UUID, GameProfile> profiles = new LinkedHashMap<>();

    // host-side: loads the cache file when it exists.
    public class_3312(Path file) {
        this.file = file;
        if (!Files.isRegularFile(file)) return;
        try (Reader reader = Files.newBufferedReader(file)) {
            for (JsonElement e : new Gson().fromJson(reader, JsonArray.class)) {
                JsonObject o = e.getAsJsonObject();
                UUID id = UUID.fromString(o.get("uuid").getAsString());
                profiles.put(id, new GameProfile(id, o.get("name").getAsString()));
            }
        } catch (IOException | RuntimeException e) {
            profiles.clear();
        }
    }

    /** get */
    public Optional<GameProfile> method_14512(UUID id) { return Optional.ofNullable(profiles.get(id)); }

    // host-side (add): remembers a profile and writes the cache.
    public void add(GameProfile profile) {
        profiles.put(profile.getId(), profile);
        // Every profile is written with only its name and uuid, unlike Minecraft's cache, which
        // saves at most 1000 recently used entries, each with an expiry date.
        JsonArray array = new JsonArray();
        profiles.values().forEach(p -> {
            JsonObject o = new JsonObject();
            o.addProperty("name", p.getName());
            o.addProperty("uuid", p.getId().toString());
            array.add(o);
        });
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.writeString(file, array.toString());
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
