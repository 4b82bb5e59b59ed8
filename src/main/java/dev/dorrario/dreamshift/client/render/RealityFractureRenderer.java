/*
 * Runs at most one fracture effect at a time on a chest block entity, with all of its state in
 * static fields. start checks the chest, clears any previous effect, records the level, position,
 * centre and a horizontal tear frame, then generates fragments. tick ages the effect and clears it
 * after MAX_TICKS, or as soon as the level, mask or chest changes. render draws a shaking copy of
 * the chest, then textured shell shards, then black void shards, all paced by a progress value t
 * that reaches 1 after ESCALATION_TICKS.
 */
package dev.dorrario.dreamshift.client.render;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.dorrario.dreamshift.client.DreamshiftTransitionMaskState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2595;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4076;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5819;
import net.minecraft.class_638;
import net.minecraft.class_757;
import net.minecraft.class_761;
import net.minecraft.class_824;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Reality fracture effect on a chest.
 *
 * The live chest model is briefly replaced by an unstable client-side copy, while small
 * textured chest-shell shards and black void fragments drift out like a slow-motion fracture.
 */
public final class RealityFractureRenderer {

    private static final class_2960 CHEST_TEXTURE = new class_2960("minecraft", "textures/entity/chest/normal.png");

    /**
     * t rises from 0 to 1 over these 40 ticks; the effect then holds full severity for the last 15
     * ticks before MAX_TICKS.
     */
    private static final int ESCALATION_TICKS = 40;
    private static final int MAX_TICKS = 55;
    /**
     * Each fragment independently has about a 30% chance of being a void fragment and about a 34%
     * chance of converging along the floor.
     */
    private static final int FRAGMENT_COUNT = 210;

    /**
     * The level the effect belongs to; tick ends the effect once the client's level is a different
     * object.
     */
    private static volatile class_638 capturedLevel;
    /**
     * Non-null while an effect is running, and every entry point checks it first.
     */
    private static volatile class_2338 chestPos;

    /**
     * Tear frame set by start: tearForward is horizontal and unit length, and tearRight is its
     * horizontal perpendicular.
     */
    private static class_243 chestCenter = class_243.field_1353;
    private static class_243 tearForward = class_243.field_1353;
    private static class_243 tearRight = class_243.field_1353;

    private static int ageTicks = 0;
    private static volatile boolean renderingReplacement;

    private static final List<Fragment> FRAGMENTS = new ArrayList<>();

    private RealityFractureRenderer() {
    }

    public static void start(class_310 client, class_2338 sourcePos) {
        if (client.field_1687 == null || client.field_1724 == null) {
            return;
        }
        // Only a chest block entity starts the effect; anything else returns without touching the
        // current state.
        if (!(client.field_1687.method_8321(sourcePos) instanceof class_2595)) {
            return;
        }

        // Clearing first rebuilds the previous chest's section and empties the old fragments
        // before the new fields are set.
        clear();
        capturedLevel = client.field_1687;
        chestPos = sourcePos.method_10062();
        chestCenter = class_243.method_24953(sourcePos).method_1031(0.0, 0.12, 0.0);
        markOptimizedRendererSectionDirty(client, chestPos);

        // Vector from the player's eyes to the chest, flattened onto the horizontal plane below.
        class_243 towardPlayer = chestCenter.method_1020(client.field_1724.method_33571());
        tearForward = new class_243(towardPlayer.field_1352, 0.0, towardPlayer.field_1350);
        // When the player is almost straight above or below, the flattened vector is too short to
        // normalise (length squared under 0.001), so +Z is used instead.
        if (tearForward.method_1027() < 0.001) {
            tearForward = new class_243(0.0, 0.0, 1.0);
        } else {
            tearForward = tearForward.method_1029();
        }
        // Mapping (x, z) to (z, -x) gives the horizontal perpendicular, e.g. forward (1, 0, 0)
        // yields right (0, 0, -1).
        tearRight = new class_243(tearForward.field_1350, 0.0, -tearForward.field_1352);

        // Must come last, because fragment placement reads chestPos, chestCenter and both tear
        // vectors. Using the player's random means each start gets a new layout.
        createFragments(client.field_1724.method_6051());
    }

    public static void tick(class_310 client) {
        if (chestPos == null) {
            return;
        }
        // The effect ends if the level changed, the transition mask is up, or the chest's block
        // entity is gone.
        if (client.field_1687 != capturedLevel
                || DreamshiftTransitionMaskState.isMaskActive()
                || !(capturedLevel.method_8321(chestPos) instanceof class_2595)) {
            clear();
            return;
        }

        ageTicks++;
        if (ageTicks >= MAX_TICKS) {
            clear();
        }
    }

    public static boolean shouldSuppressVanillaChest(class_2595 chest) {
        // Requires both the same level and the same position, and answers false while
        // renderUnstableChest draws the copy.
        return !renderingReplacement
            && chestPos != null
            && chest.method_10997() == capturedLevel
            && chest.method_11016().equals(chestPos);
    }

    public static boolean shouldSuppressOptimizedChestModel(class_2338 pos) {
        // Reads the volatile field once so the null check and the comparison see the same value;
        // only the position is compared here.
        class_2338 activeChestPos = chestPos;
        return !renderingReplacement
            && activeChestPos != null
            && activeChestPos.equals(pos);
    }

    public static void render(class_4587 matrices, class_4184 camera, float tickDelta) {
        if (chestPos == null || capturedLevel == null
                || !(capturedLevel.method_8321(chestPos) instanceof class_2595 chest)) {
            return;
        }

        // Example: at age 20 with tickDelta 0, t is 0.5 and severity 0.25. Squaring keeps the
        // early ticks calm.
        float t = class_3532.method_15363((ageTicks + tickDelta) / ESCALATION_TICKS, 0.0f, 1.0f);
        float severity = t * t;
        class_243 cameraPos = camera.method_19326();

        matrices.method_22903();
        matrices.method_22904(-cameraPos.field_1352, -cameraPos.field_1351, -cameraPos.field_1350);

        renderUnstableChest(matrices, chest, tickDelta, severity);
        renderChestFragments(matrices, t, severity);
        renderVoidFragments(matrices, t, severity);

        matrices.method_22909();
    }

    private static void renderUnstableChest(class_4587 matrices, class_2595 chest, float tickDelta, float severity) {
        class_310 client = class_310.method_1551();
        class_4597.class_4598 buffers = client.method_22940().method_23000();
        class_824 dispatcher = client.method_31975();

        float time = ageTicks + tickDelta;
        // shake grows from 0.004 to 0.109 blocks as severity reaches 1. Yaw peaks at 8 degrees and
        // scale deviates by up to 0.073.
        double shake = 0.004 + severity * 0.105;
        double dx = Math.sin(time * 5.73) * shake + Math.sin(time * 12.91) * shake * 0.35;
        double dy = Math.cos(time * 7.11) * shake * 0.7;
        double dz = Math.sin(time * 8.47 + 1.7) * shake;
        // 0.01745329238474369 is one degree in radians
        float yaw = (float) (Math.sin(time * 6.31) * severity * 0.01745329238474369 * 8.0);
        float scale = 1.0f + (float) Math.sin(time * 7.9) * severity * 0.055f + (float) Math.sin(time * 17.3) * severity * 0.018f;

        matrices.method_22903();
        // Jitter, rotate and scale about the block centre, then step back half a block so the
        // model stays in place.
        matrices.method_46416(chestPos.method_10263(), chestPos.method_10264(), chestPos.method_10260());
        matrices.method_22904(0.5 + dx, 0.5 + dy, 0.5 + dz);
        matrices.method_22907(new Quaternionf().rotationXYZ(yaw * 0.45f, yaw, -yaw * 0.7f));
        matrices.method_22905(scale, 1.0f + (scale - 1.0f) * 0.7f, scale);
        matrices.method_22904(-0.5, -0.5, -0.5);

        // The flag lets the suppression checks pass this copy through; finally resets it even if
        // the dispatcher throws.
        renderingReplacement = true;
        try {
            dispatcher.method_3555(chest, tickDelta, matrices, buffers);
        } finally {
            renderingReplacement = false;
        }

        matrices.method_22909();
        // Flushes the copy before the fragment passes start.
        buffers.method_22993();
    }

    private static void renderChestFragments(class_4587 matrices, float t, float severity) {
        class_310 client = class_310.method_1551();
        class_4597.class_4598 buffers = client.method_22940().method_23000();
        class_4588 consumer = buffers.getBuffer(class_1921.method_23578(CHEST_TEXTURE));
        Matrix4f pose = matrices.method_23760().method_23761();
        Matrix3f normal = matrices.method_23760().method_23762();
        // Packed full brightness (block and sky light 15), so the shards ignore local lighting.
        int light = 0xF000F0;

        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);

        for (Fragment fragment : FRAGMENTS) {
            // Each shard waits until t passes its delay, then covers its whole path by t = 1. For
            // example, delay 0.5 at t 0.75 gives local 0.5 and eased 0.875.
            float local = class_3532.method_15363((t - fragment.delay) / (1.0f - fragment.delay), 0.0f, 1.0f);
            if (local <= 0.0f || fragment.voidFragment) {
                continue;
            }

            float eased = easeOutCubic(local);
            class_243 position = fragment.start.method_1019(fragment.travel.method_1021(eased));
            // At full severity shards widen to 1.5 times their base width. Their length grows from
            // 0.35 to 3.05 times the base along the direction of travel.
            float width = fragment.width * (0.7f + severity * 0.8f);
            float length = fragment.length * (0.35f + eased * 2.7f);
            class_243 side = tearRight.method_1021(width);
            class_243 stretch = fragment.travel.method_1029().method_1021(length);

            emitTexturedQuad(consumer, pose, normal, position, side, stretch, fragment, light);
        }

        buffers.method_22994(class_1921.method_23578(CHEST_TEXTURE));
    }

    private static void renderVoidFragments(class_4587 matrices, float t, float severity) {
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        // Void shards are blended and drawn with culling off so both faces show; culling and
        // blending are restored after the draw.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.setShader(class_757::method_34540);

        Matrix4f matrix = matrices.method_23760().method_23761();
        class_287 buffer = class_289.method_1348().method_1349();
        // Triangle mode, which is why quad emits two triangles per shard.
        buffer.method_1328(class_293.class_5596.field_27379, class_290.field_1576);

        for (Fragment fragment : FRAGMENTS) {
            if (!fragment.voidFragment) {
                continue;
            }
            float local = class_3532.method_15363((t - fragment.delay) / (1.0f - fragment.delay), 0.0f, 1.0f);
            if (local <= 0.0f) {
                continue;
            }

            float eased = easeOutCubic(local);
            class_243 position = fragment.start.method_1019(fragment.travel.method_1021(eased));
            class_243 side = tearRight.method_1021(fragment.width * (1.0f + severity));
            // Void shards reach twice their width at full severity and stretch from 0.5 to 3.7
            // times their length.
            class_243 stretch = fragment.travel.method_1029().method_1021(fragment.length * (0.5f + eased * 3.2f));

            // Alpha fades in with progress up to 220 on arrival; local 0.5 gives 110.
            quad(buffer, matrix,
                position.method_1020(side),
                position.method_1019(side),
                position.method_1019(side).method_1019(stretch),
                position.method_1020(side).method_1019(stretch),
                (int) (220.0f * local)
            );
        }

        class_286.method_43433(buffer.method_1326());
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    private static void createFragments(class_5819 random) {
        // Rebuilt on each start, so the list holds exactly FRAGMENT_COUNT entries while an effect
        // runs.
        FRAGMENTS.clear();

        for (int i = 0; i < FRAGMENT_COUNT; i++) {
            boolean voidFragment = random.method_43057() >= 0.70f;
            boolean converging = random.method_43057() < 0.34f;
            class_243 start;
            class_243 travel;

            // Converging shards start 0.65 to 2.75 blocks to one side along tearRight and slide
            // toward a point within 0.175 sideways and 0.15 forward of the centre. Both ends share
            // floorY, just above the bottom of the chest's block, so travel has no vertical part.
            if (converging) {
                double side = random.method_43056() ? 1.0 : -1.0;
                double distance = 0.65 + random.method_43058() * 2.1;
                double forward = (random.method_43058() - 0.5) * 0.9;
                double floorY = chestPos.method_10264() + 0.012 + random.method_43058() * 0.008;
                start = chestCenter
                    .method_1019(tearRight.method_1021(side * distance))
                    .method_1019(tearForward.method_1021(forward))
                    .method_38499(class_2350.class_2351.field_11052, floorY);

                class_243 target = chestCenter
                    .method_1019(tearRight.method_1021((random.method_43058() - 0.5) * 0.35))
                    .method_1019(tearForward.method_1021((random.method_43058() - 0.5) * 0.30))
                    .method_38499(class_2350.class_2351.field_11052, floorY);
                travel = target.method_1020(start);
            } else {
                // Other shards start in a box 0.88 wide and 0.76 tall around the centre. They rise
                // 0.45 to 2.8 blocks, with sideways drift up to 0.38 of that distance and some
                // forward drift.
                double startX = (random.method_43058() - 0.5) * 0.88;
                double startY = (random.method_43058() - 0.5) * 0.76;
                double startZ = (random.method_43058() - 0.5) * 0.88;
                start = chestCenter.method_1031(startX, startY, startZ);

                double distance = 0.45 + random.method_43058() * 2.35;
                double right = (random.method_43058() * 2.0 - 1.0) * distance * 0.38;
                // Part of the upward burst also drifts along the tear's forward direction.
                double forward = 0.10 + random.method_43058() * distance * 0.34;
                travel = new class_243(0.0, distance, 0.0)
                    .method_1019(tearRight.method_1021(right))
                    .method_1019(tearForward.method_1021(forward));
            }

            // Three equally likely base widths of 1/64, 1/32 and 1/16 block; length is 1 to 3.5
            // times the width.
            float shardSize = switch (random.method_43048(3)) {
                case 0 -> 1.0f / 64.0f;
                case 1 -> 1.0f / 32.0f;
                default -> 1.0f / 16.0f;
            };

            // Delay stays below 0.55, so 1 - delay never reaches zero and every shard has time to
            // move. u and v stay at or below 0.82, which keeps the 0.030 UV square inside the
            // texture.
            FRAGMENTS.add(new Fragment(
                start,
                travel,
                shardSize,
                shardSize * (1.0f + random.method_43057() * 2.5f),
                random.method_43057() * 0.55f,
                random.method_43057() * 0.82f,
                random.method_43057() * 0.82f,
                voidFragment,
                converging
            ));
        }
    }

    private static void emitTexturedQuad(
        class_4588 consumer,
        Matrix4f pose,
        Matrix3f normal,
        class_243 center,
        class_243 side,
        class_243 stretch,
        Fragment fragment,
        int light
    ) {
        // Corners a and b lie either side of center, and c and d are pushed along stretch, so the
        // quad extends from center one way along travel.
        class_243 a = center.method_1020(side);
        class_243 b = center.method_1019(side);
        class_243 c = b.method_1019(stretch);
        class_243 d = a.method_1019(stretch);

        float uvSize = 0.030f;
        vertex(consumer, pose, normal, a, fragment.u, fragment.v, light);
        vertex(consumer, pose, normal, b, fragment.u + uvSize, fragment.v, light);
        vertex(consumer, pose, normal, c, fragment.u + uvSize, fragment.v + uvSize, light);
        vertex(consumer, pose, normal, d, fragment.u, fragment.v + uvSize, light);
    }

    private static void vertex(class_4588 consumer, Matrix4f pose, Matrix3f normal, class_243 position, float u, float v, int light) {
        // White vertex colour leaves the texture unchanged; the normal is +Z before the normal
        // matrix is applied.
        consumer.method_22918(pose, (float) position.field_1352, (float) position.field_1351, (float) position.field_1350)
            .method_1336(255, 255, 255, 255)
            .method_22913(u, v)
            .method_22922(class_4608.field_21444)
            .method_22916(light)
            .method_23763(normal, 0.0f, 0.0f, 1.0f)
            .method_1344();
    }

    private static void triangle(class_287 buffer, Matrix4f matrix, class_243 a, class_243 b, class_243 c, int alpha) {
        colorVertex(buffer, matrix, a, alpha);
        colorVertex(buffer, matrix, b, alpha);
        colorVertex(buffer, matrix, c, alpha);
    }

    private static void quad(class_287 buffer, Matrix4f matrix, class_243 a, class_243 b, class_243 c, class_243 d, int alpha) {
        triangle(buffer, matrix, a, b, c, alpha);
        // Split along the a–c diagonal so the two triangles cover a, b, c, d.
        triangle(buffer, matrix, a, c, d, alpha);
    }

    private static void colorVertex(class_287 buffer, Matrix4f matrix, class_243 position, int alpha) {
        // Every void vertex is black; only alpha varies.
        buffer.method_22918(matrix, (float) position.field_1352, (float) position.field_1351, (float) position.field_1350)
            .method_1336(0x00, 0x00, 0x00, alpha)
            .method_1344();
    }

    private static float easeOutCubic(float t) {
        // Fast start, slow finish: 0.5 maps to 1 - 0.125 = 0.875.
        float inv = 1.0f - t;
        return 1.0f - inv * inv * inv;
    }

    private static void clear() {
        // The position is saved before it is nulled so its section can still be rebuilt
        // afterwards.
        class_2338 oldChestPos = chestPos;
        FRAGMENTS.clear();
        capturedLevel = null;
        chestPos = null;
        ageTicks = 0;
        renderingReplacement = false;
        if (oldChestPos != null) {
            markOptimizedRendererSectionDirty(class_310.method_1551(), oldChestPos);
        }
    }

    /**
     * Does nothing without a loaded level; otherwise queues the 16-block section that holds the
     * chest for a rebuild.
     */
    private static void markOptimizedRendererSectionDirty(class_310 client, class_2338 pos) {
        if (client.field_1687 == null) {
            return;
        }
        class_761 renderer = client.field_1769;
        int sx = class_4076.method_18675(pos.method_10263());
        int sy = class_4076.method_18675(pos.method_10264());
        int sz = class_4076.method_18675(pos.method_10260());
        renderer.method_18145(sx, sy, sz);
    }

    /**
     * start is the base point and travel the full displacement at eased progress 1. delay is the
     * fraction of t before the shard moves, and u, v pick its texture patch.
     */
    private record Fragment(
        class_243 start,
        class_243 travel,
        float width,
        float length,
        float delay,
        float u,
        float v,
        boolean voidFragment,
        boolean converging
    ) {
    }
}
