/*
 * Maps each Still Life entity to a texture location and creates corrupted skins over later client
 * ticks. getTexture looks up a cache keyed by UUID, seed, model and strength bits. On a miss it
 * adds an entry and requests the profile textures, and the callback records the downloaded skin
 * location. Each tick, entries whose download finished and whose short delay ran out are passed to
 * generateTexture, which corrupts the skin and registers the result. Until then callers get the
 * downloaded skin or a default one. init must run first, or ticks never advance and no generation
 * happens.
 */
package dev.dorrario.dreamshift.client.render;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.mojang.authlib.properties.Property;

import dev.architectury.event.events.client.ClientLifecycleEvent;
import dev.architectury.event.events.client.ClientTickEvent;
import dev.architectury.registry.ReloadListenerRegistry;
import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.entity.StillLifeEntity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1044;
import net.minecraft.class_1068;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_4013;

/**
 * Resolves copied player-head profile properties into corrupted skin textures
 * through Minecraft's skin-manager APIs.
 */
public final class StillLifeSkinManager {
    /**
     * Returned when the default-skin lookup for the UUID yields null.
     */
    private static final class_2960 BUNDLED_FALLBACK = Dreamshift.id(
            "textures/entity/hitchhiker_observer.png");
    private static final StillLifeSkinManager INSTANCE = new StillLifeSkinManager();
    private static final int RESOLUTION_TIMEOUT_TICKS = 300;

    /**
     * Access-ordered, so every get moves an entry to the end. trimCache, iterating from the start,
     * therefore evicts the least recently used entries.
     */
    private final LinkedHashMap<CacheKey, CacheEntry> cache = new LinkedHashMap<>(16, 0.75F, true);
    /**
     * Advanced only by tick. Entry creation times and the resolution timeout are measured against
     * it.
     */
    private int clientTicks;
    private boolean initialized;

    private StillLifeSkinManager() {
    }

    public static void init() {
        INSTANCE.initialize();
    }

    public static class_2960 textureFor(StillLifeEntity entity) {
        return INSTANCE.getTexture(entity);
    }

    /**
     * Runs once, however often it is called. It registers the tick handler and clears the cache on
     * client stop and on each resource reload.
     */
    private synchronized void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        ClientTickEvent.CLIENT_POST.register(minecraft -> tick());
        ClientLifecycleEvent.CLIENT_STOPPING.register(minecraft -> clear());
        ReloadListenerRegistry.register(class_3264.field_14188, (class_4013) resourceManager -> clear(),
                Dreamshift.id("still_life_generated_skins"));
    }

    /**
     * Returns the first usable texture in this order: a bundled texture, the generated skin, the
     * downloaded original, the default skin for the UUID, then BUNDLED_FALLBACK.
     */
    private class_2960 getTexture(StillLifeEntity entity) {
        Optional<class_2960> bundledTexture = entity.getBundledTexture();
        if (bundledTexture.isPresent()) {
            return bundledTexture.get();
        }

        // Without a copied UUID, a name-based UUID is derived, so the same name always maps to the
        // same key.
        UUID uuid = entity.getCopiedPlayerUuid().orElseGet(
                () -> fallbackUuid(entity.getCopiedPlayerName()));
        // Strength is stored as raw float bits so that key equality is exact and the value can be
        // printed in hex in the generated texture name.
        CacheKey key = new CacheKey(uuid, entity.getCorruptionSeed(),
                entity.getSkinModel().serializedName(), Float.floatToIntBits(entity.getCorruptionStrength()));
        boolean startResolution = false;
        CacheEntry entry;
        synchronized (this) {
            entry = cache.get(key);
            if (entry == null) {
                // Only the thread that inserts the entry starts resolution, so each key is
                // requested once while it stays cached. The request starts after leaving the lock.
                entry = new CacheEntry(key, clientTicks);
                cache.put(key, entry);
                trimCache();
                startResolution = true;
                debug("Still Life skin cache miss for {}", key);
            } else {
                debugOnce(entry, "Still Life skin cache hit for {}", key);
            }
        }

        if (startResolution) {
            beginResolution(entry, entity);
        }
        if (entry.generatedTexture != null) {
            return entry.generatedTexture;
        }
        if (entry.originalTexture != null) {
            return entry.originalTexture;
        }
        class_2960 defaultSkin = class_1068.method_4648(uuid);
        return defaultSkin == null ? BUNDLED_FALLBACK : defaultSkin;
    }

    private void beginResolution(CacheEntry entry, StillLifeEntity entity) {
        String textureValue = entity.getTextureValue();
        // An empty or oversized value (over 16,384 characters) marks the entry failed. It stays
        // cached and is not retried until it is evicted or the cache is cleared.
        if (textureValue.isEmpty() || textureValue.length() > 16_384) {
            fail(entry, "No usable copied texture property; using the deterministic default skin", null);
            return;
        }

        GameProfile profile = new GameProfile(entry.key.uuid(), entity.getCopiedPlayerName());
        String signature = entity.getTextureSignature();
        Property textureProperty =
                signature.isEmpty() ? new Property("textures", textureValue)
                        : new Property("textures", textureValue, signature);
        profile.getProperties().put("textures", textureProperty);
        // Set before the request so that tick can apply the timeout while no download has arrived.
        entry.resolving = true;
        debug("Resolving Still Life profile {} as {} model", profile.getName(), entry.key.modelType());
        try {
            class_310.method_1551().method_1582().method_4652(profile,
                    (type, location, texture) -> {
                        // Only the skin texture matters; callbacks for other texture types are
                        // ignored.
                        if (type != MinecraftProfileTexture.Type.SKIN) {
                            return;
                        }
                        synchronized (StillLifeSkinManager.this) {
                            CacheEntry current = cache.get(entry.key);
                            // The entry may have been evicted or cleared before the callback
                            // arrives. A stale entry is left untouched.
                            if (current != entry) {
                                return;
                            }
                            entry.originalTexture = location;
                            // tick decrements this count on each pass and generates when the value
                            // before decrementing is 0 or less. Counting 2, 1, 0, generation
                            // happens on the third tick.
                            entry.generateDelayTicks = 2;
                            debug("Still Life skin download completed for {} at {}", entry.key, location);
                        }
                    }, false);
        } catch (RuntimeException exception) {
            fail(entry, "Could not start Still Life skin resolution", exception);
        }
    }

    /**
     * Picks ready entries while holding the lock but generates them after releasing it, so image
     * work never holds the cache lock.
     */
    private void tick() {
        ArrayList<CacheEntry> ready = new ArrayList<>();
        synchronized (this) {
            clientTicks++;
            for (CacheEntry entry : cache.values()) {
                if (entry.generatedTexture != null || entry.failed) {
                    continue;
                }
                if (entry.originalTexture != null) {
                    // generating stops a later tick from scheduling the same entry again.
                    if (entry.generateDelayTicks-- <= 0 && !entry.generating) {
                        entry.generating = true;
                        ready.add(entry);
                    }
                } else if (entry.resolving && clientTicks - entry.createdAtTick > RESOLUTION_TIMEOUT_TICKS) {
                    fail(entry, "Timed out resolving copied skin; using the deterministic default skin", null);
                }
            }
        }
        ready.forEach(this::generateTexture);
    }

    /**
     * copiedSkin is filled from the downloaded texture, and corrupt returns a separate image. Both
     * are closed in finally unless ownership has passed on.
     */
    private void generateTexture(CacheEntry entry) {
        class_310 minecraft = class_310.method_1551();
        class_1011 copiedSkin = null;
        class_1011 corruptedSkin = null;
        try {
            class_1044 originalTexture = minecraft.method_1531()
                    .method_4619(entry.originalTexture);
            originalTexture.method_23207();
            copiedSkin = new class_1011(64, 64, true);
            copiedSkin.method_4327(0, false);

            corruptedSkin = StillLifeSkinCorruptor.corrupt(copiedSkin, entry.key.corruptionSeed(),
                    Float.intBitsToFloat(entry.key.strengthBits()));

            // The name joins the UUID without dashes, the seed, the model and the strength bits in
            // hex, so each key gets its own location.
            class_2960 generatedLocation = Dreamshift.id("generated/still_life/"
                    + entry.key.uuid().toString().replace("-", "") + "_"
                    + Long.toUnsignedString(entry.key.corruptionSeed(), 16) + "_"
                    + entry.key.modelType() + "_"
                    + Integer.toUnsignedString(entry.key.strengthBits(), 16));
            minecraft.method_1531().method_4616(generatedLocation, new class_1043(corruptedSkin));
            // The registered texture now owns the image. Clearing the reference keeps finally from
            // closing it.
            corruptedSkin = null;

            synchronized (this) {
                // If the entry was evicted during generation, the texture just registered is
                // released again instead of being stored.
                if (cache.get(entry.key) != entry) {
                    minecraft.method_1531().method_4615(generatedLocation);
                    return;
                }
                entry.generatedTexture = generatedLocation;
                entry.resolving = false;
                debug("Registered generated Still Life texture {} for {}", generatedLocation, entry.key);
            }
        } catch (RuntimeException exception) {
            // originalTexture stays set, so getTexture keeps returning the uncorrupted downloaded
            // skin.
            fail(entry, "Could not copy/corrupt downloaded skin; using the uncorrupted selected skin",
                    exception);
        } finally {
            if (copiedSkin != null) {
                copiedSkin.close();
            }
            if (corruptedSkin != null) {
                corruptedSkin.close();
            }
        }
    }

    /**
     * Evicts from the oldest access until the size is within the configured limit. With a limit of
     * 0 or less, even the entry just inserted is removed, and its callback then finds no match and
     * does nothing.
     */
    private synchronized void trimCache() {
        int limit = DreamshiftConfig.get().stillLifeGeneratedTextureCacheLimit;
        Iterator<Map.Entry<CacheKey, CacheEntry>> iterator = cache.entrySet().iterator();
        while (cache.size() > limit && iterator.hasNext()) {
            CacheEntry removed = iterator.next().getValue();
            iterator.remove();
            release(removed);
        }
    }

    /**
     * Releases every generated texture before emptying the map. Entries that callers still hold
     * become stale and are ignored by later callbacks.
     */
    private synchronized void clear() {
        for (CacheEntry entry : cache.values()) {
            release(entry);
        }
        cache.clear();
        debug("Released all generated Still Life textures");
    }

    /**
     * Only generated textures are unregistered here; downloaded originals are left alone.
     */
    private void release(CacheEntry entry) {
        if (entry.generatedTexture != null) {
            class_310.method_1551().method_1531().method_4615(entry.generatedTexture);
            entry.generatedTexture = null;
        }
    }

    /**
     * Marks the entry failed so tick skips it, and logs at most one warning per entry.
     */
    private synchronized void fail(CacheEntry entry, String message, RuntimeException exception) {
        entry.failed = true;
        entry.resolving = false;
        if (entry.failureLogged) {
            return;
        }
        entry.failureLogged = true;
        if (exception == null) {
            Dreamshift.LOGGER.warn("{} ({})", message, entry.key);
        } else {
            Dreamshift.LOGGER.warn("{} ({})", message, entry.key, exception);
        }
    }

    private static UUID fallbackUuid(String name) {
        return UUID.nameUUIDFromBytes(
                ("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Logs only when both the config flag and the logger's debug level are enabled.
     */
    private static void debug(String message, Object... arguments) {
        if (DreamshiftConfig.get().enableDebugLogging && Dreamshift.LOGGER.isDebugEnabled()) {
            Dreamshift.LOGGER.debug(message, arguments);
        }
    }

    /**
     * Logs the cache hit once per entry. It is called only under the manager lock, so the flag
     * needs no volatile.
     */
    private static void debugOnce(CacheEntry entry, String message, Object value) {
        if (!entry.cacheHitLogged) {
            entry.cacheHitLogged = true;
            debug(message, value);
        }
    }

    /**
     * Holds the progress of one key. The volatile fields are read in getTexture outside the lock,
     * while other code writes them.
     */
    private static final class CacheEntry {
        private final CacheKey key;
        private final int createdAtTick;
        private volatile class_2960 originalTexture;
        private volatile class_2960 generatedTexture;
        private volatile int generateDelayTicks;
        private volatile boolean resolving;
        private volatile boolean generating;
        private volatile boolean failed;
        private boolean failureLogged;
        private boolean cacheHitLogged;

        private CacheEntry(CacheKey key, int createdAtTick) {
            this.key = key;
            this.createdAtTick = createdAtTick;
        }
    }

    private record CacheKey(UUID uuid, long corruptionSeed, String modelType,
            int strengthBits) {
    }
}
