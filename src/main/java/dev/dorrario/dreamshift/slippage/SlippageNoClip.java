/*
 * holds two static maps from dimension key to passable block positions, one filled by server
 * rebuilds and one by client rebuilds, and isNoClipAt chooses between them by method_8608 on the
 * level it is given. Server rebuilds read each level's SlippageSavedData; the client rebuild
 * replaces all client entries from the collection passed in.
 */
package dev.dorrario.dreamshift.slippage;

import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.world.DreamspaceRegistry;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

/**
 * Tracks, per dimension and per side, the block positions that players may pass through because a slippage
 * face there has an open portal (the face block and the block below it).
 *
 * <p>Server-side sets are rebuilt from {@link SlippageSavedData} when slippage faces are enabled, skipping
 * Dreamspace dimensions. Client-side sets are rebuilt from the faces the client knows about.
 */
public final class SlippageNoClip {
    /**
     * a missing key means nothing is passable in that dimension, since every rebuild removes empty
     * sets instead of storing them.
     */
    private static final Map<class_5321<class_1937>, Set<class_2338>> SERVER_BLOCKS = new ConcurrentHashMap<>();
    private static final Map<class_5321<class_1937>, Set<class_2338>> CLIENT_BLOCKS = new ConcurrentHashMap<>();

    private SlippageNoClip() {
    }

    public static void rebuildServerLevels(MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        // clearing before the config check means that with faces disabled the server map stays
        // empty and isNoClipAt returns false everywhere.
        SERVER_BLOCKS.clear();
        if (!DreamshiftConfig.get().enableSlippageFaces) return;
        for (class_3218 level : server.method_3738()) {
            rebuildServerLevel(level);
        }
    }

    public static void rebuildServerLevel(class_3218 level) {
        if (!DreamshiftConfig.get().enableSlippageFaces || DreamspaceRegistry.isDreamspaceDimension(level.method_27983())) {
            SERVER_BLOCKS.remove(level.method_27983());
            return;
        }
        // collected into a scratch set, then published as an immutable Set.copyOf so readers never
        // see a half-built set.
        Set<class_2338> set = ConcurrentHashMap.newKeySet();
        for (SlippageFace face : SlippageSavedData.get(level).all().values()) {
            addPortalOpenBlocks(set, face);
        }
        if (set.isEmpty()) {
            SERVER_BLOCKS.remove(level.method_27983());
        } else {
            SERVER_BLOCKS.put(level.method_27983(), Set.copyOf(set));
        }
    }

    public static void rebuildFromClientFaces(Collection<SlippageFace> faces) {
        CLIENT_BLOCKS.clear();
        if (!DreamshiftConfig.get().enableSlippageFaces) return;
        for (SlippageFace face : faces) {
            // skipping closed faces before computeIfAbsent keeps dimensions with no open faces
            // from getting an entry.
            if (face.state() != SlippageState.PORTAL_OPEN) continue;
            Set<class_2338> set = CLIENT_BLOCKS.computeIfAbsent(face.dimension(), k -> ConcurrentHashMap.newKeySet());
            addPortalOpenBlocks(set, face);
        }
        // drops any dimension whose set ended up empty.
        CLIENT_BLOCKS.entrySet().removeIf(e -> e.getValue().isEmpty());
    }

    public static void clearClient() {
        CLIENT_BLOCKS.clear();
    }

    public static void clearServer() {
        SERVER_BLOCKS.clear();
    }

    public static boolean isNoClipAt(class_1937 level, class_2338 pos) {
        if (level == null) return false;
        Map<class_5321<class_1937>, Set<class_2338>> map = level.method_8608() ? CLIENT_BLOCKS : SERVER_BLOCKS;
        Set<class_2338> set = map.get(level.method_27983());
        return set != null && set.contains(pos);
    }

    private static void addPortalOpenBlocks(Set<class_2338> set, SlippageFace face) {
        if (face.state() != SlippageState.PORTAL_OPEN) return;
        // an open face at (10, 64, 5) adds (10, 64, 5) and (10, 63, 5); adjacent faces sharing a
        // block collapse into one set entry.
        set.add(face.pos());
        set.add(face.pos().method_10074());
    }
}
