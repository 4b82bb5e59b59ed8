package dev.dorrario.dreamshift.client.slippage;

import dev.dorrario.dreamshift.slippage.SlippageFace;
import dev.dorrario.dreamshift.slippage.SlippageNoClip;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1937;
import net.minecraft.class_5321;

/**
 * Client-side cache of slippage faces. Rebuilds the no-clip set and the slit
 * cutout whenever it changes.
 */
public final class ClientSlippageState {
    private static final Map<UUID, SlippageFace> FACES = new ConcurrentHashMap<>();
    /**
     * Volatile because it may be read and written from more than one thread without a lock.
     */
    private static volatile class_5321<class_1937> currentDimension;

    private ClientSlippageState() {}

    public static void clear() {
        FACES.clear();
        currentDimension = null;
        SlippageNoClip.clearClient();
        ClientSlippageCutout.clear();
    }

    /**
     * Tracks the new dimension, dropping the cached faces when it differs from
     * the previously known one.
     */
    public static void onDimensionChange(class_5321<class_1937> dimension) {
        // The first known dimension never clears anything. Only a switch to a different non-null
        // key drops the faces, and a null argument also counts as a switch.
        if (currentDimension != null && !currentDimension.equals(dimension)) {
            FACES.clear();
            SlippageNoClip.clearClient();
            ClientSlippageCutout.clear();
        }
        currentDimension = dimension;
    }

    /**
     * Replaces the entire face set with a full sync, keeping only faces in
     * {@code dimension}.
     */
    public static void replaceAll(class_5321<class_1937> dimension, Collection<SlippageFace> faces) {
        // Faces in any other dimension are dropped, so the cache only holds one dimension at a
        // time.
        currentDimension = dimension;
        FACES.clear();
        for (SlippageFace face : faces) {
            if (face.dimension().equals(dimension)) {
                FACES.put(face.id(), face);
            }
        }
        rebuildNoClipAndCutout();
    }

    public static void addOrUpdate(SlippageFace face) {
        FACES.put(face.id(), face);
        // This overwrites the tracked dimension with the face's dimension without clearing faces
        // from any other dimension.
        currentDimension = face.dimension();
        rebuildNoClipAndCutout();
    }

    public static void remove(UUID id) {
        FACES.remove(id);
        rebuildNoClipAndCutout();
    }

    private static void rebuildNoClipAndCutout() {
        // This is a live view of the concurrent map, so rebuilds see its weakly consistent
        // iteration.
        Collection<SlippageFace> all = FACES.values();
        SlippageNoClip.rebuildFromClientFaces(all);
        ClientSlippageCutout.rebuild(all);
    }

    public static Collection<SlippageFace> faces() {
        // This returns a live view of the cache, not a snapshot.
        return FACES.values();
    }

    public static boolean isEmpty() {
        return FACES.isEmpty();
    }

    public static class_5321<class_1937> currentDimension() {
        return currentDimension;
    }
}
