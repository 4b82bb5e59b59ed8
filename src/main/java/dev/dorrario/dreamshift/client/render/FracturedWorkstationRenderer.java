/*
 * Keeps a set of block positions, keyed by dimension and position, whose baked model is hidden and
 * replaced each frame by an animated copy. start and stop add or remove an entry and queue a
 * rebuild of the block's chunk section. tick ages the entries in the current dimension and drops
 * any whose block became air or invisible; it clears everything while the transition mask is up or
 * no world is loaded. shouldSuppressModel reports whether a position is active, and render draws
 * the shaking, tilting copies while renderingReplacement makes that same check answer false.
 */
package dev.dorrario.dreamshift.client.render;

import dev.dorrario.dreamshift.client.DreamshiftTransitionMaskState;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2464;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4076;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_5321;
import net.minecraft.class_5819;
import net.minecraft.class_638;
import net.minecraft.class_761;
import net.minecraft.class_776;

import org.joml.Quaternionf;

/**
 * While a fracture is active, the live block model is hidden and replaced with a
 * tilted, jittering client-side copy.
 */
public final class FracturedWorkstationRenderer {

    /**
     * Active fractures keyed by packKey. Entries for another dimension stay in the map but are
     * neither aged nor drawn until that dimension is current again.
     */
    private static final Map<Long, ActiveFracture> ACTIVE = new HashMap<>();
    /**
     * True only while render draws a replacement copy, so shouldSuppressModel lets that copy's own
     * model through; a finally block and clear both reset it.
     */
    private static volatile boolean renderingReplacement;

    private FracturedWorkstationRenderer() {
    }

    public static void start(class_5321<class_1937> dimension, class_2338 pos) {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) {
            return;
        }

        // Stores an immutable copy of the position. A second start at the same key replaces the
        // entry and restarts its age at zero.
        ACTIVE.put(packKey(dimension, pos), new ActiveFracture(dimension, pos.method_10062()));
        // Rebuilding the section lets the baked geometry reflect the new suppression state.
        markSectionDirty(client, pos);
    }

    public static void stop(class_5321<class_1937> dimension, class_2338 pos) {
        // Only an actual removal queues a section rebuild, so stopping an unknown position does
        // nothing.
        if (ACTIVE.remove(packKey(dimension, pos)) != null) {
            markSectionDirty(class_310.method_1551(), pos);
        }
    }

    public static void clear() {
        // The map is copied before clearing so every formerly active position still gets its
        // section rebuilt.
        Map<Long, ActiveFracture> snapshot = new HashMap<>(ACTIVE);
        ACTIVE.clear();
        renderingReplacement = false;

        class_310 client = class_310.method_1551();
        for (ActiveFracture fracture : snapshot.values()) {
            markSectionDirty(client, fracture.pos());
        }
    }

    public static void tick(class_310 client) {
        if (ACTIVE.isEmpty()) {
            return;
        }
        if (DreamshiftTransitionMaskState.isMaskActive()) {
            clear();
            return;
        }

        class_638 world = client.field_1687;
        if (world == null) {
            clear();
            return;
        }

        class_5321<class_1937> dimension = world.method_27983();
        Iterator<Map.Entry<Long, ActiveFracture>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, ActiveFracture> entry = it.next();
            ActiveFracture fracture = entry.getValue();
            if (!fracture.dimension().equals(dimension)) {
                continue;
            }

            // Age counts only ticks spent in the current dimension and is the animation clock read
            // by render.
            fracture.ageTicks++;
            class_2680 currentState = world.method_8320(fracture.pos());
            // A block that turned to air or has the invisible render type leaves nothing to copy,
            // so its entry ends and its section is rebuilt.
            if (currentState.method_26215() || currentState.method_26217() == class_2464.field_11455) {
                markSectionDirty(client, fracture.pos());
                it.remove();
            }
        }
    }

    public static boolean shouldSuppressModel(class_2338 pos) {
        // During render's own draw this must answer false, or the copy would be hidden too.
        if (renderingReplacement) {
            return false;
        }
        class_310 client = class_310.method_1551();
        class_638 world = client.field_1687;
        if (world == null) {
            return false;
        }
        class_5321<class_1937> dimension = world.method_27983();
        // The key uses the client's current dimension, so it matches the key built by start for
        // the same place.
        return ACTIVE.containsKey(packKey(dimension, pos));
    }

    public static void render(class_4587 matrices, class_4184 camera, float tickDelta) {
        class_310 client = class_310.method_1551();
        class_638 world = client.field_1687;
        if (ACTIVE.isEmpty() || world == null) {
            return;
        }

        class_5321<class_1937> dimension = world.method_27983();
        class_776 renderManager = client.method_1541();
        class_5819 random = class_5819.method_43049(42L);
        class_243 cameraPos = camera.method_19326();

        matrices.method_22903();
        // Moves into camera-relative space so raw block coordinates can be used below.
        matrices.method_22904(-cameraPos.field_1352, -cameraPos.field_1351, -cameraPos.field_1350);

        for (ActiveFracture fracture : ACTIVE.values()) {
            if (!fracture.dimension().equals(dimension)) {
                continue;
            }

            class_2338 pos = fracture.pos();
            class_2680 state = world.method_8320(pos);
            if (state.method_26215() || state.method_26217() == class_2464.field_11455) {
                continue;
            }

            float time = fracture.ageTicks + tickDelta;
            // beatRamp swings between 0.1 and 1.0 with a period of about 70 ticks (2π/0.09). At
            // time 0 it is 0.55, giving shake 0.012 + 0.55 × 0.18 = 0.111 blocks.
            float beatRamp = 0.55f + 0.45f * class_3532.method_15374(time * 0.09f);
            double shake = 0.012 + beatRamp * 0.18;
            // Each axis sums two sines of unrelated frequencies so the jitter does not look
            // periodic; the peak x offset is 1.45 × shake.
            double dx = Math.sin(time * 7.13) * shake
                    + Math.sin(time * 15.37) * shake * 0.45;
            double dy = Math.cos(time * 9.41) * shake * 0.85
                    + Math.sin(time * 19.2) * shake * 0.25;
            double dz = Math.sin(time * 8.83 + 2.1) * shake
                    + Math.cos(time * 13.6) * shake * 0.35;
            // 0.01745329238474369 is one degree in radians
            float yaw = (float) (
                    Math.sin(time * 8.17) * beatRamp * 0.01745329238474369 * 14.0
                            + Math.sin(time * 17.5) * beatRamp * 0.01745329238474369 * 4.0
            );
            // Yaw above peaks at 18 degrees when beatRamp is 1. Scale deviates by at most 0.12 ×
            // beatRamp, and the Y factor keeps 75% of that, so scale 1.12 gives height 1.09.
            float scale = 1.0f
                    + (float) Math.sin(time * 9.7) * beatRamp * 0.09f
                    + (float) Math.sin(time * 21.4) * beatRamp * 0.03f;

            matrices.method_22903();
            // Translate to the block, move to its jittered centre, rotate and scale, then step
            // back half a block, so rotation and scaling pivot around the block centre.
            matrices.method_46416(pos.method_10263(), pos.method_10264(), pos.method_10260());
            matrices.method_22904(0.5 + dx, 0.5 + dy, 0.5 + dz);
            matrices.method_22907(new Quaternionf().rotationXYZ(yaw * 0.55f, yaw, -yaw * 0.85f));
            matrices.method_22905(scale, 1.0f + (scale - 1.0f) * 0.75f, scale);
            matrices.method_22904(-0.5, -0.5, -0.5);

            // Set only around the draw; finally clears it even if drawing throws, so suppression
            // cannot stay disabled.
            renderingReplacement = true;
            try {
                int light = class_761.method_23793(world, state, pos);
                renderManager.method_3353(
                    state,
                    matrices,
                    client.method_22940().method_23000(),
                    light,
                    class_4608.field_21444
                );
            } finally {
                renderingReplacement = false;
            }

            matrices.method_22909();
            random.method_43052(state.method_26190(pos));
        }

        // Pops the camera shift, then flushes the buffered geometry so the copies appear this
        // frame.
        matrices.method_22909();
        client.method_22940().method_23000().method_22993();
    }

    private static long packKey(class_5321<class_1937> dimension, class_2338 pos) {
        // Mixes the dimension identifier's hash into the upper 32 bits of the packed position;
        // start, stop and shouldSuppressModel all derive keys this way.
        return pos.method_10063() ^ ((long) dimension.method_29177().hashCode() << 32);
    }

    private static void markSectionDirty(class_310 client, class_2338 pos) {
        if (client.field_1687 == null) {
            return;
        }
        class_761 renderer = client.field_1769;
        // Converts block coordinates to 16-block section coordinates, e.g. block x 37 is in
        // section 2 and block x -1 is in section -1.
        int sx = class_4076.method_18675(pos.method_10263());
        int sy = class_4076.method_18675(pos.method_10264());
        int sz = class_4076.method_18675(pos.method_10260());
        renderer.method_18145(sx, sy, sz);
    }

    /**
     * Per-position state. ageTicks is the only mutable field: tick advances it and render reads
     * it.
     */
    private static final class ActiveFracture {
        private final class_5321<class_1937> dimension;
        private final class_2338 pos;
        private int ageTicks;

        private ActiveFracture(class_5321<class_1937> dimension, class_2338 pos) {
            this.dimension = dimension;
            this.pos = pos;
        }

        private class_5321<class_1937> dimension() {
            return dimension;
        }

        private class_2338 pos() {
            return pos;
        }
    }
}
