/*
 * Keeps, for each dimension, the positions covered by open slits and their facing, rebuilt as a
 * whole from a face collection. rebuild builds a fresh map from open, non-skipped faces and swaps
 * it into OPEN_SLITS. It then compares the current dimension's old and new slices, so only changed
 * positions are sent for re-render. clear is a rebuild with no faces, which marks every previously
 * stored position in the current dimension.
 */
package dev.dorrario.dreamshift.client.slippage;

import dev.dorrario.dreamshift.slippage.SlippageFace;
import dev.dorrario.dreamshift.slippage.SlippageState;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_310;
import net.minecraft.class_4076;
import net.minecraft.class_5321;
import net.minecraft.class_761;

/**
 * Per-dimension map of block positions to the facing of open slippage slits.
 */
public final class ClientSlippageCutout {
    /**
     * Outer key is a dimension and inner map is position to facing; rebuild replaces every inner
     * map with a new one rather than editing entries.
     */
    private static final Map<class_5321<class_1937>, ConcurrentHashMap<class_2338, class_2350>> OPEN_SLITS = new ConcurrentHashMap<>();

    private ClientSlippageCutout() {}

    public static void clear() {
        rebuild(java.util.Set.of());
    }

    public static void rebuild(Collection<SlippageFace> faces) {
        Map<class_5321<class_1937>, Map<class_2338, class_2350>> next = new HashMap<>();

        for (SlippageFace face : faces) {
            if (face.state() != SlippageState.PORTAL_OPEN) {
                continue;
            }

            class_2350 direction = face.face();
            // Faces whose direction.method_10166().method_10178() is true are dropped and mark no
            // positions.
            if (direction.method_10166().method_10178()) {
                continue;
            }

            // An open slit covers the face block and the block below it.
            class_2338 base = face.pos().method_10062();
            class_2338 below = base.method_10074().method_10062();
            // When two faces cover the same position, the later one in iteration order wins
            // because put overwrites.
            next.computeIfAbsent(face.dimension(), dimension -> new HashMap<>())
                .put(base, direction);
            next.get(face.dimension()).put(below, direction);
        }

        class_310 client = class_310.method_1551();
        class_1937 clientLevel = client.field_1687;
        class_5321<class_1937> curDim = clientLevel == null ? null : clientLevel.method_27983();
        ConcurrentHashMap<class_2338, class_2350> previous = curDim == null
            ? null
            : OPEN_SLITS.get(curDim);
        // Copied before OPEN_SLITS is cleared, because the comparison below needs the previous
        // slice after the map is replaced; with no world or no entry it is empty.
        Map<class_2338, class_2350> oldSlice = previous == null ? Map.of() : new HashMap<>(previous);
        Map<class_2338, class_2350> newSlice = curDim == null
            ? Map.of()
            : next.getOrDefault(curDim, Map.of());
        // The union of old and new keys lets removed, added and refaced positions all be checked.
        // Example: a slit moving from y 64 to y 65 with the same facing has old keys 64 and 63 and
        // new keys 65 and 64; 64 is unchanged and skipped, while 63 and 65 are marked.
        Set<class_2338> dirtyKeys = new HashSet<>(oldSlice.keySet());
        dirtyKeys.addAll(newSlice.keySet());

        OPEN_SLITS.clear();
        for (Map.Entry<class_5321<class_1937>, Map<class_2338, class_2350>> entry : next.entrySet()) {
            ConcurrentHashMap<class_2338, class_2350> inner = new ConcurrentHashMap<>(entry.getValue());
            OPEN_SLITS.put(entry.getKey(), inner);
        }
        OPEN_SLITS.entrySet().removeIf(entry -> entry.getValue().isEmpty());

        // Re-render the sections of positions in the current dimension whose slit changed.
        if (curDim != null) {
            class_761 renderer = client.field_1769;
            for (class_2338 pos : dirtyKeys) {
                // A position is marked when its facing appeared, vanished or changed; other
                // dimensions trigger no re-render here.
                if (!Objects.equals(oldSlice.get(pos), newSlice.get(pos))) {
                    markSectionNeighborsDirty(renderer, pos);
                }
            }
        }
    }

    /**
     * True when at least one slit is open in any dimension.
     */
    public static boolean hasAnySlits() {
        return !OPEN_SLITS.isEmpty();
    }

    /** Returns the slit facing at {@code pos} in the current client world, or null if there is none. */
    public static class_2350 directionAt(class_2338 pos) {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) {
            return null;
        }
        // The key goes through method_10062, as stored keys do in rebuild.
        ConcurrentHashMap<class_2338, class_2350> slice = OPEN_SLITS.get(client.field_1687.method_27983());
        return slice == null
            ? null
            : slice.get(pos.method_10062());
    }

    /**
     * Schedules a re-render of the render section containing {@code pos}.
     */
    static void markSectionNeighborsDirty(class_761 renderer, class_2338 pos) {
        // Positions that give the same three method_18675 results share one call; rebuild may
        // repeat it for one section.
        int sx = class_4076.method_18675(pos.method_10263());
        int sy = class_4076.method_18675(pos.method_10264());
        int sz = class_4076.method_18675(pos.method_10260());
        renderer.method_18145(sx, sy, sz);
    }
}
