/*
 * Keeps a dreamspace level's storage consistent around a replacement of its saved data.
 * flushBeforeWorldDataReplace runs a fixed series of save and flush calls beforehand.
 * invalidateAfterWorldDataReplace then closes and empties the region-file caches of the chunk, poi
 * and entity workers. areIoWorkersIdle can be polled to see whether pending writes and the entity
 * loading inbox are empty. Internal objects are reached through the mixin accessor interfaces when
 * the object implements them, and otherwise through reflection on a field found by type. Any
 * RuntimeException or LinkageError ends the current call quietly and is logged at most once.
 */
package dev.dorrario.dreamshift.world;

import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.mixin.EntityStorageAccessor;
import dev.dorrario.dreamshift.mixin.IOWorkerAccessor;
import dev.dorrario.dreamshift.mixin.PersistentEntitySectionManagerAccessor;
import dev.dorrario.dreamshift.mixin.RegionFileStorageAccessor;
import dev.dorrario.dreamshift.mixin.SectionStorageAccessor;
import dev.dorrario.dreamshift.mixin.ServerLevelAccessor;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import net.minecraft.class_1297;
import net.minecraft.class_1923;
import net.minecraft.class_2861;
import net.minecraft.class_2867;
import net.minecraft.class_3218;
import net.minecraft.class_4180;
import net.minecraft.class_4698;
import net.minecraft.class_5565;
import net.minecraft.class_5571;
import net.minecraft.class_5579;

public final class DreamspaceStorageFlusher {
    /**
     * Reflection fallbacks, each resolved on first use and then reused; they stay null while the
     * accessor interfaces serve every lookup.
     */
    private static Field sectionStorageWorker;
    private static Field entityStorageWorker;
    private static Field ioWorkerStorage;
    private static Field ioWorkerPendingWrites;
    private static Field regionFileStorageCache;
    private static Field serverLevelEntityManager;
    private static Field entityManagerPermanentStorage;
    private static Field entityManagerLoadingInbox;
    /**
     * Shared by all three stages: after the first failure, no later failure in any stage is
     * logged.
     */
    private static boolean loggedIntrospectionFailure;

    private DreamspaceStorageFlusher() {
    }

    /**
     * The steps run in a fixed order. The poi worker's future is joined, so this call blocks until
     * that work ends. A failure at any step skips all the steps after it.
     */
    public static void flushBeforeWorldDataReplace(class_3218 dreamspace) {
        try {
            dreamspace.method_14176(null, true, false);
            dreamspace.method_14178().method_17298(true);
            dreamspace.method_14178().field_17254.method_23697();

            class_4698 poiWorker = getPoiWorker(dreamspace);
            if (poiWorker != null) {
                // A failed future surfaces from join as a CompletionException, which is a
                // RuntimeException, so the catch below takes it.
                poiWorker.method_23698(true).join();
            }

            class_5579<class_1297> entityManager = getEntityManager(dreamspace);
            if (entityManager != null) {
                entityManager.method_31836();
            }

            // getPermanentStorage returns null for a null manager, so this step is skipped quietly
            // when no manager was found.
            class_5571<?> permanentStorage = getPermanentStorage(entityManager);
            if (permanentStorage != null) {
                permanentStorage.method_31758(true);
            }
        } catch (RuntimeException | LinkageError exception) {
            logIntrospectionFailureOnce("flush", exception);
        }
    }

    /**
     * Closes the chunk, poi and entity region caches in that order; a null worker or storage gives
     * null at each step, and closeRegionCache ignores null.
     */
    public static void invalidateAfterWorldDataReplace(class_3218 dreamspace) {
        try {
            class_4698 chunkWorker = getChunkWorker(dreamspace);
            closeRegionCache(getStorage(chunkWorker));

            class_4698 poiWorker = getPoiWorker(dreamspace);
            closeRegionCache(getStorage(poiWorker));

            class_5579<class_1297> entityManager = getEntityManager(dreamspace);
            Object permanentStorage = getPermanentStorage(entityManager);
            // The entity cache is reached only when the permanent storage is a class_5565.
            if (permanentStorage instanceof class_5565 entityStorage) {
                class_4698 entityWorker = getEntityWorker(entityStorage);
                closeRegionCache(getStorage(entityWorker));
            }
        } catch (RuntimeException | LinkageError exception) {
            logIntrospectionFailureOnce("invalidate", exception);
        }
    }

    /**
     * Returns false at the first busy check, in the order chunk worker, poi worker, loading inbox,
     * entity worker.
     */
    public static boolean areIoWorkersIdle(class_3218 dreamspace) {
        try {
            class_4698 chunkWorker = getChunkWorker(dreamspace);
            if (!isWorkerIdle(chunkWorker)) {
                return false;
            }

            class_4698 poiWorker = getPoiWorker(dreamspace);
            if (!isWorkerIdle(poiWorker)) {
                return false;
            }

            class_5579<class_1297> entityManager = getEntityManager(dreamspace);
            Queue<?> loadingInbox = getLoadingInbox(entityManager);
            if (loadingInbox != null && !loadingInbox.isEmpty()) {
                return false;
            }

            Object permanentStorage = getPermanentStorage(entityManager);
            // Storage of any other type has no worker to inspect and counts as idle.
            if (!(permanentStorage instanceof class_5565 entityStorage)) {
                return true;
            }

            class_4698 entityWorker = getEntityWorker(entityStorage);
            return isWorkerIdle(entityWorker);
        } catch (RuntimeException | LinkageError exception) {
            logIntrospectionFailureOnce("idle-check", exception);
            // A failure reports idle, so a caller looping until this returns true is not held
            // waiting by it.
            return true;
        }
    }

    private static class_4698 getChunkWorker(class_3218 dreamspace) {
        // The cast goes through Object because the two compile-time types are unrelated; a wrong
        // runtime type throws ClassCastException, which the public methods catch.
        return (class_4698) (Object) dreamspace.method_14178().field_17254.method_39800();
    }

    private static class_4698 getPoiWorker(class_3218 dreamspace) {
        // A missing poi manager yields a null worker, which the idle check treats as idle.
        Object poiManager = dreamspace.method_19494();
        if (poiManager == null) {
            return null;
        }

        if (poiManager instanceof SectionStorageAccessor accessor) {
            return accessor.dreamshift$getWorker();
        }

        // The fallback reads the single class_4698 field declared on class_4180.
        return getField(sectionStorageWorkerField(), poiManager, class_4698.class);
    }

    @SuppressWarnings("unchecked")
    private static class_5579<class_1297> getEntityManager(class_3218 dreamspace) {
        if (dreamspace instanceof ServerLevelAccessor accessor) {
            return accessor.dreamshift$getEntityManager();
        }
        // A null level yields null here, because getField returns null for a null owner.
        return (class_5579<class_1297>) getField(serverLevelEntityManagerField(), dreamspace);
    }

    private static class_5571<?> getPermanentStorage(class_5579<class_1297> entityManager) {
        if (entityManager == null) {
            return null;
        }

        if (entityManager instanceof PersistentEntitySectionManagerAccessor accessor) {
            return accessor.dreamshift$getPermanentStorage();
        }

        return getField(entityManagerPermanentStorageField(), entityManager, class_5571.class);
    }

    private static Queue<?> getLoadingInbox(class_5579<class_1297> entityManager) {
        if (entityManager == null) {
            return null;
        }

        if (entityManager instanceof PersistentEntitySectionManagerAccessor accessor) {
            return accessor.dreamshift$getLoadingInbox();
        }

        return (Queue<?>) getField(entityManagerLoadingInboxField(), entityManager);
    }

    private static class_4698 getEntityWorker(class_5565 entityStorage) {
        if (entityStorage == null) {
            return null;
        }

        if (entityStorage instanceof EntityStorageAccessor accessor) {
            return accessor.dreamshift$getWorker();
        }

        return getField(entityStorageWorkerField(), entityStorage, class_4698.class);
    }

    private static class_2867 getStorage(class_4698 worker) {
        if (worker == null) {
            return null;
        }

        if (worker instanceof IOWorkerAccessor accessor) {
            return accessor.dreamshift$getStorage();
        }

        return getField(ioWorkerStorageField(), worker, class_2867.class);
    }

    /**
     * A null map counts as idle; for a null worker the pending-writes field is still resolved
     * first, and that lookup can throw.
     */
    private static boolean isWorkerIdle(class_4698 worker) {
        Map<class_1923, ?> pending = getPendingWrites(worker);
        return pending == null || pending.isEmpty();
    }

    private static void logIntrospectionFailureOnce(String stage, Throwable exception) {
        if (loggedIntrospectionFailure) {
            return;
        }

        // The flag is set before the config and logger checks, so a first failure while debug
        // logging is off still silences every later one.
        loggedIntrospectionFailure = true;
        if (DreamshiftConfig.get().enableDebugLogging && Dreamshift.LOGGER.isDebugEnabled()) {
            Dreamshift.LOGGER.debug("Dreamspace I/O worker introspection failed during {}; assuming best-effort flush/invalidate completed.", stage, exception);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<class_1923, ?> getPendingWrites(class_4698 worker) {
        if (worker instanceof IOWorkerAccessor accessor) {
            return accessor.dreamshift$getPendingWrites();
        }

        return (Map<class_1923, ?>) getField(ioWorkerPendingWritesField(), worker);
    }

    private static void closeRegionCache(class_2867 storage) {
        if (storage == null) {
            return;
        }

        Long2ObjectLinkedOpenHashMap<class_2861> cache = getRegionCache(storage);
        if (cache == null) {
            return;
        }

        // The values are copied and the map cleared before closing, so every file is attempted
        // even if some close calls fail. Each IOException is logged per file, while other
        // exceptions end the loop and reach the caller's catch.
        List<class_2861> openFiles = new ArrayList<>(cache.values());
        cache.clear();

        for (class_2861 regionFile : openFiles) {
            try {
                regionFile.close();
            } catch (IOException exception) {
                Dreamshift.LOGGER.warn("Failed to close region file while invalidating Dreamspace cache.", exception);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Long2ObjectLinkedOpenHashMap<class_2861> getRegionCache(class_2867 storage) {
        if (storage == null) {
            return null;
        }

        if (storage instanceof RegionFileStorageAccessor accessor) {
            return accessor.dreamshift$getRegionCache();
        }

        return (Long2ObjectLinkedOpenHashMap<class_2861>) getField(regionFileStorageCacheField(), storage);
    }

    /**
     * Each lookup below resolves once and is then cached; a failed lookup leaves its field null,
     * so the search, and its exception, repeats on the next call.
     */
    private static Field sectionStorageWorkerField() {
        if (sectionStorageWorker == null) {
            sectionStorageWorker = requiredField(class_4180.class, class_4698.class);
        }
        return sectionStorageWorker;
    }

    private static Field entityStorageWorkerField() {
        if (entityStorageWorker == null) {
            entityStorageWorker = requiredField(class_5565.class, class_4698.class);
        }
        return entityStorageWorker;
    }

    private static Field ioWorkerStorageField() {
        if (ioWorkerStorage == null) {
            ioWorkerStorage = requiredField(class_4698.class, class_2867.class);
        }
        return ioWorkerStorage;
    }

    private static Field ioWorkerPendingWritesField() {
        if (ioWorkerPendingWrites == null) {
            ioWorkerPendingWrites = requiredField(class_4698.class, Map.class);
        }
        return ioWorkerPendingWrites;
    }

    private static Field regionFileStorageCacheField() {
        if (regionFileStorageCache == null) {
            regionFileStorageCache = requiredField(class_2867.class, Long2ObjectLinkedOpenHashMap.class);
        }
        return regionFileStorageCache;
    }

    private static Field serverLevelEntityManagerField() {
        if (serverLevelEntityManager == null) {
            serverLevelEntityManager = requiredField(class_3218.class, class_5579.class);
        }
        return serverLevelEntityManager;
    }

    private static Field entityManagerPermanentStorageField() {
        if (entityManagerPermanentStorage == null) {
            entityManagerPermanentStorage = requiredField(class_5579.class, class_5571.class);
        }
        return entityManagerPermanentStorage;
    }

    private static Field entityManagerLoadingInboxField() {
        if (entityManagerLoadingInbox == null) {
            entityManagerLoadingInbox = requiredField(class_5579.class, Queue.class);
        }
        return entityManagerLoadingInbox;
    }

    // Finds the single declared field of the given type, failing if there is none or more than one.
    private static Field requiredField(Class<?> owner, Class<?> type) {
        // Matches the declared type exactly with ==, and only among fields declared on owner
        // itself: a field declared as HashMap would not match Map.class, and inherited fields are
        // never seen.
        Field match = null;
        for (Field field : owner.getDeclaredFields()) {
            if (field.getType() == type) {
                if (match != null) {
                    throw new IllegalStateException("Multiple " + type.getName() + " fields found on " + owner.getName());
                }
                match = field;
            }
        }

        if (match == null) {
            throw new IllegalStateException("No " + type.getName() + " field found on " + owner.getName());
        }

        // Made accessible once here, so the later reads through field.get need no further setup.
        match.setAccessible(true);
        return match;
    }

    /**
     * type.cast passes null through and throws ClassCastException on a mismatched type.
     */
    private static <T> T getField(Field field, Object owner, Class<T> type) {
        return type.cast(getField(field, owner));
    }

    /**
     * A null owner returns null, so a chain of lookups stops cleanly at the first missing object.
     */
    private static Object getField(Field field, Object owner) {
        if (owner == null) {
            return null;
        }

        try {
            return field.get(owner);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("Unable to read field " + field.getName() + " from " + owner.getClass().getName(), exception);
        }
    }
}
