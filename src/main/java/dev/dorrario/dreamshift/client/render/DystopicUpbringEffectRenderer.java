/*
 * Draws client-side glow effects for a charging rose and for lightning bolts fired from it, kept
 * in two static collections. Callers register effects with startCharge, stopCharge and startZap.
 * tick advances their ages once per game tick and prunes them, and render draws whatever belongs
 * to the current dimension, interpolating with partialTick. Charges stay at full age until
 * stopped, while bolts expire on their own after their duration. Each draw helper sets up
 * blending, depth and culling, submits one batch, and then restores most of that state.
 */
package dev.dorrario.dreamshift.client.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.dorrario.dreamshift.client.DreamshiftTransitionMaskState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2464;
import net.minecraft.class_2680;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_5321;
import net.minecraft.class_638;
import net.minecraft.class_757;
import net.minecraft.class_776;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class DystopicUpbringEffectRenderer {
    /**
     * Number of triangles in each halo fan; each triangle has three vertices, so a fan emits 96
     * vertices.
     */
    private static final int HALO_SEGMENTS = 32;
    /**
     * Segments in the main bolt path, which therefore has 17 points; the branch origins 4, 8 and
     * 12 and their start progress (index / 16) depend on this count.
     */
    private static final int BOLT_SEGMENTS = 16;
    /**
     * Charge age in ticks at which the star flash begins; starFlashIntensity measures elapsed time
     * from here.
     */
    static final int SCI_FI_50_DROP_TICK = 24;
    private static final float STAR_FLASH_FADE_TICKS = 9.0F;

    /**
     * One charge per player id: starting a charge again for the same player replaces the earlier
     * one and resets its age to zero.
     */
    private static final Map<UUID, ChargeEffect> CHARGES = new HashMap<>();
    /**
     * Bolts are independent and may overlap, so they are kept in a list rather than keyed.
     */
    private static final List<BoltEffect> BOLTS = new ArrayList<>();

    private DystopicUpbringEffectRenderer() {
    }

    public static void startCharge(UUID chargingPlayerId, class_5321<class_1937> dimension, class_2338 rosePos, int durationTicks) {
        // The duration is floored at 1, so the age/duration ratios in render never divide by zero.
        CHARGES.put(chargingPlayerId, new ChargeEffect(dimension, rosePos.method_10062(), Math.max(1, durationTicks)));
    }

    public static void stopCharge(UUID chargingPlayerId) {
        CHARGES.remove(chargingPlayerId);
    }

    public static void startZap(class_5321<class_1937> dimension, class_243 roseCenter, class_243 target, long seed, int durationTicks) {
        // Bolt geometry is generated once here from the seed, so every frame of a bolt draws the
        // same shape and only reveals more of it as it ages.
        BOLTS.add(new BoltEffect(dimension, roseCenter, Math.max(1, durationTicks), createBoltPaths(roseCenter, target, seed)));
    }

    /**
     * Should run once per client tick, since render reads the ages advanced here. Everything is
     * dropped when there is no level or while the transition mask is active, so no effect survives
     * such a break.
     */
    public static void tick(class_310 minecraft) {
        class_638 level = minecraft.field_1687;
        if (level == null || DreamshiftTransitionMaskState.isMaskActive()) {
            clear();
            return;
        }

        class_5321<class_1937> dimension = level.method_27983();
        // Charges from another dimension are discarded rather than paused.
        CHARGES.entrySet().removeIf(entry -> !entry.getValue().dimension.equals(dimension));
        for (ChargeEffect charge : CHARGES.values()) {
            // Age stops at durationTicks, so a finished charge keeps drawing at full strength
            // until stopCharge, a dimension change or clear removes it.
            charge.ageTicks = Math.min(charge.durationTicks, charge.ageTicks + 1);
        }

        // The increment sits inside the predicate, so a bolt is aged and then dropped once the new
        // age reaches its duration. With duration 5, ages 0 to 4 are drawn and the fifth tick
        // removes it.
        BOLTS.removeIf(bolt -> !bolt.dimension.equals(dimension) || ++bolt.ageTicks >= bolt.durationTicks);
    }

    /**
     * Draws at most one charge, the one furthest along, and every bolt in the current dimension.
     */
    public static void render(class_4587 poseStack, class_4184 camera, float partialTick) {
        class_310 minecraft = class_310.method_1551();
        class_638 level = minecraft.field_1687;
        if (level == null) {
            return;
        }

        ChargeEffect activeCharge = null;
        // Picks the highest age/duration ratio, so 30/40 (0.75) beats 20/40 (0.5). Because the
        // comparison is strict, a tie keeps whichever charge the map iteration met first.
        for (ChargeEffect candidate : CHARGES.values()) {
            if (level.method_27983().equals(candidate.dimension)) {
                if (activeCharge == null || (float) candidate.ageTicks / candidate.durationTicks
                        > (float) activeCharge.ageTicks / activeCharge.durationTicks) {
                    activeCharge = candidate;
                }
            }
        }

        boolean renderCharge = activeCharge != null;
        boolean renderBolt = BOLTS.stream().anyMatch(bolt -> level.method_27983().equals(bolt.dimension));
        // Returns before touching the pose stack when nothing applies.
        if (!renderCharge && !renderBolt) {
            return;
        }

        class_243 cameraPos = camera.method_19326();
        poseStack.method_22903();
        // Translating by the negated camera position lets every helper pass world coordinates. The
        // pop at the end must stay paired with the push above.
        poseStack.method_22904(-cameraPos.method_10216(), -cameraPos.method_10214(), -cameraPos.method_10215());

        if (renderCharge) {
            // Progress is clamped to 0..1 and then eased with 3t² - 2t³. For example, t = 0.25
            // gives about 0.156 and t = 0.5 gives 0.5.
            float linearProgress = class_3532.method_15363((activeCharge.ageTicks + partialTick)
                    / Math.max(1.0F, activeCharge.durationTicks), 0.0F, 1.0F);
            float progress = linearProgress * linearProgress * (3.0F - 2.0F * linearProgress);
            float pulse = 0.92F + 0.08F * class_3532.method_15374((activeCharge.ageTicks + partialTick) * 0.42F);
            // Before the pulse factor, intensity rises from 0.16 at the start to 1.0 at full
            // progress. At progress 0.5 it is 0.58.
            float intensity = (0.16F + progress * 0.84F) * pulse;
            class_243 roseCenter = class_243.method_24953(activeCharge.rosePos).method_1031(0.0, 0.08, 0.0);
            renderFullBrightRose(poseStack, minecraft, level, activeCharge.rosePos, intensity);
            renderHalo(poseStack, camera, roseCenter, intensity);
            // Between ages 24 and 33 an extra, stronger halo and a star are drawn over the normal
            // halo. With flash 1 the extra halo has intensity 2.6, and its inner alpha of 390 is
            // clamped to 255.
            float starFlash = starFlashIntensity(activeCharge.ageTicks + partialTick);
            if (starFlash > 0.0F) {
                renderHalo(poseStack, camera, roseCenter, 1.2F + starFlash * 1.4F);
                renderStarFlash(poseStack, camera, roseCenter, starFlash);
            }
        }

        if (renderBolt) {
            for (BoltEffect activeBolt : BOLTS) {
                if (!level.method_27983().equals(activeBolt.dimension)) {
                    continue;
                }

                float time = activeBolt.ageTicks + partialTick;
                // The head reaches the end of its path at time 3.4 and already stands at 0.15 at
                // time 0.
                float headProgress = class_3532.method_15363((time + 0.6F) / 4.0F, 0.0F, 1.0F);
                // Fade begins at max(4, duration - 3) and runs for three ticks. With duration 10
                // it starts at time 7, so time 8.5 gives fade 0.5. The floor of 4 keeps short
                // bolts at full strength while the head is still travelling.
                float fade = 1.0F - class_3532.method_15363(
                        (time - Math.max(4.0F, activeBolt.durationTicks - 3.0F)) / 3.0F,
                        0.0F,
                        1.0F);
                // The halo at the bolt origin keeps at least 0.35 intensity even as the bolt
                // fades.
                renderHalo(poseStack, camera, activeBolt.start, Math.max(0.35F, fade));
                renderBolt(poseStack, cameraPos, activeBolt.paths, headProgress, fade);
            }
        }

        poseStack.method_22909();
    }

    public static void clear() {
        CHARGES.clear();
        BOLTS.clear();
    }

    /**
     * Redraws the block at the rose position slightly enlarged around its centre, passing a fixed
     * light value to the block dispatcher.
     */
    private static void renderFullBrightRose(class_4587 poseStack, class_310 minecraft, class_638 level,
                                             class_2338 pos, float intensity) {
        class_2680 state = level.method_8320(pos);
        if (state.method_26215() || state.method_26217() == class_2464.field_11455) {
            return;
        }

        class_776 dispatcher = minecraft.method_1541();
        // At intensity 0.58 the scale is about 1.015.
        float scale = 1.008F + intensity * 0.012F;
        poseStack.method_22903();
        // Scaling happens around the block centre: move to the centre, scale, then move back by
        // half a block.
        poseStack.method_22904(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5);
        poseStack.method_22905(scale, scale, scale);
        poseStack.method_22904(-0.5, -0.5, -0.5);
        dispatcher.method_3353(state, poseStack, minecraft.method_22940().method_23000(),
                15728880, class_4608.field_21444);
        poseStack.method_22909();
        minecraft.method_22940().method_23000().method_22993();
    }

    /**
     * Draws two discs at center in the plane spanned by the camera's two vectors, so they turn
     * with the view. The inner disc is bright, the outer one wider and fainter.
     */
    private static void renderHalo(class_4587 poseStack, class_4184 camera, class_243 center, float intensity) {
        Vector3f leftVector = camera.method_35689();
        Vector3f upVector = camera.method_19336();
        class_243 left = new class_243(leftVector.x(), leftVector.y(), leftVector.z());
        class_243 up = new class_243(upVector.x(), upVector.y(), upVector.z());
        Matrix4f matrix = poseStack.method_23760().method_23761();

        // Depth is tested but not written, and SRC_ALPHA, ONE blending adds overlapping glows
        // together.
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.class_4535.SRC_ALPHA, GlStateManager.class_4534.ONE);
        RenderSystem.disableCull();
        RenderSystem.setShader(class_757::method_34540);

        class_287 buffer = class_289.method_1348().method_1349();
        buffer.method_1328(class_293.class_5596.field_27379, class_290.field_1576);
        // At intensity 1 the inner fan has radius 0.76 and centre alpha 150, and the outer one
        // radius 1.67 and alpha 62. Above about 1.7 the inner alpha is clamped at 255.
        radialFan(buffer, matrix, center, left, up, 0.42 + intensity * 0.34, 150.0F * intensity);
        radialFan(buffer, matrix, center, left, up, 0.95 + intensity * 0.72, 62.0F * intensity);
        class_286.method_43433(buffer.method_1326());

        // Restores culling, the blend function, blending and depth writes; depth testing is left
        // enabled.
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.depthMask(true);
    }

    /**
     * Builds a disc from HALO_SEGMENTS triangles that share the centre vertex. The centre carries
     * the alpha and the rim vertices have alpha 0, so the colour fades outward.
     */
    private static void radialFan(class_287 buffer, Matrix4f matrix, class_243 center, class_243 left,
                                  class_243 up, double radius, float centerAlpha) {
        int alpha = class_3532.method_15340(Math.round(centerAlpha), 0, 255);
        for (int i = 0; i < HALO_SEGMENTS; i++) {
            // Each triangle's angleB is the next one's angleA, so the disc has no gaps; with 32
            // segments each spans 11.25 degrees.
            double angleA = Math.PI * 2.0 * i / HALO_SEGMENTS;
            double angleB = Math.PI * 2.0 * (i + 1) / HALO_SEGMENTS;
            class_243 a = center.method_1019(left.method_1021(Math.cos(angleA) * radius))
                    .method_1019(up.method_1021(Math.sin(angleA) * radius));
            class_243 b = center.method_1019(left.method_1021(Math.cos(angleB) * radius))
                    .method_1019(up.method_1021(Math.sin(angleB) * radius));
            colorVertex(buffer, matrix, center, 255, 239, 174, alpha);
            colorVertex(buffer, matrix, a, 255, 225, 128, 0);
            colorVertex(buffer, matrix, b, 255, 225, 128, 0);
        }
    }

    /**
     * Draws an eight-pointed star: four long spikes along the camera's up and left vectors and
     * four shorter ones on the diagonals, all growing with intensity.
     */
    private static void renderStarFlash(class_4587 poseStack, class_4184 camera, class_243 center, float intensity) {
        Vector3f leftVector = camera.method_35689();
        Vector3f upVector = camera.method_19336();
        class_243 left = new class_243(leftVector.x(), leftVector.y(), leftVector.z()).method_1029();
        class_243 up = new class_243(upVector.x(), upVector.y(), upVector.z()).method_1029();
        // The diagonals come from the sum and the difference of left and up.
        class_243 diagonalA = left.method_1019(up).method_1029();
        class_243 diagonalB = up.method_1020(left).method_1029();
        Matrix4f matrix = poseStack.method_23760().method_23761();

        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.class_4535.SRC_ALPHA, GlStateManager.class_4534.ONE);
        RenderSystem.disableCull();
        RenderSystem.setShader(class_757::method_34540);

        // At intensity 0.444, alpha is 113 and the main spikes are about 1.24 long.
        int alpha = class_3532.method_15340(Math.round(255.0F * intensity), 0, 255);
        double primaryLength = 2.8 * intensity;
        double diagonalLength = 1.55 * intensity;
        class_287 buffer = class_289.method_1348().method_1349();
        buffer.method_1328(class_293.class_5596.field_27379, class_290.field_1576);
        // Opposite spikes come from negated directions; the perpendicular sets the direction in
        // which each spike widens.
        starSpike(buffer, matrix, center, up, left, primaryLength, 0.16, alpha);
        starSpike(buffer, matrix, center, up.method_1021(-1.0), left, primaryLength, 0.16, alpha);
        starSpike(buffer, matrix, center, left, up, primaryLength, 0.16, alpha);
        starSpike(buffer, matrix, center, left.method_1021(-1.0), up, primaryLength, 0.16, alpha);
        starSpike(buffer, matrix, center, diagonalA, diagonalB, diagonalLength, 0.1, alpha);
        starSpike(buffer, matrix, center, diagonalA.method_1021(-1.0), diagonalB, diagonalLength, 0.1, alpha);
        starSpike(buffer, matrix, center, diagonalB, diagonalA, diagonalLength, 0.1, alpha);
        starSpike(buffer, matrix, center, diagonalB.method_1021(-1.0), diagonalA, diagonalLength, 0.1, alpha);
        class_286.method_43433(buffer.method_1326());

        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.depthMask(true);
    }

    /**
     * Emits one spike as two triangles, center-sideA-tip and center-tip-sideB, forming a thin
     * diamond whose widest point lies 8% of the way out.
     */
    private static void starSpike(class_287 buffer, Matrix4f matrix, class_243 center, class_243 direction,
                                  class_243 perpendicular, double length, double width, int alpha) {
        class_243 shoulder = center.method_1019(direction.method_1021(length * 0.08));
        class_243 sideA = shoulder.method_1019(perpendicular.method_1021(width));
        class_243 sideB = shoulder.method_1019(perpendicular.method_1021(-width));
        class_243 tip = center.method_1019(direction.method_1021(length));
        colorVertex(buffer, matrix, center, 255, 252, 224, alpha);
        // The shoulder vertices get half the centre alpha and the tip none, so each spike
        // brightens toward the centre.
        colorVertex(buffer, matrix, sideA, 255, 239, 174, alpha / 2);
        colorVertex(buffer, matrix, tip, 255, 225, 128, 0);
        colorVertex(buffer, matrix, center, 255, 252, 224, alpha);
        colorVertex(buffer, matrix, tip, 255, 225, 128, 0);
        colorVertex(buffer, matrix, sideB, 255, 239, 174, alpha / 2);
    }

    /**
     * Returns zero outside ages [24, 33) and otherwise a squared linear fade from 1. For age 27:
     * elapsed 3, fade 1 - 3/9 ≈ 0.667, result about 0.444.
     */
    static float starFlashIntensity(float ageTicks) {
        float elapsed = ageTicks - SCI_FI_50_DROP_TICK;
        if (elapsed < 0.0F || elapsed >= STAR_FLASH_FADE_TICKS) {
            return 0.0F;
        }
        float fade = 1.0F - (elapsed / STAR_FLASH_FADE_TICKS);
        return fade * fade;
    }

    private static void renderBolt(class_4587 poseStack, class_243 cameraPos,
                                   List<BoltPath> paths, float progress, float fade) {
        // A non-positive fade skips all state changes as well as drawing.
        if (fade <= 0.0F) {
            return;
        }

        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.class_4535.SRC_ALPHA, GlStateManager.class_4534.ONE);
        RenderSystem.disableCull();
        RenderSystem.setShader(class_757::method_34540);

        Matrix4f matrix = poseStack.method_23760().method_23761();
        class_287 buffer = class_289.method_1348().method_1349();
        buffer.method_1328(class_293.class_5596.field_27379, class_290.field_1576);
        for (BoltPath path : paths) {
            // Each path is revealed from its own start. A branch with startProgress 0.5 shows
            // nothing until the head passes halfway; at head progress 0.75 it shows (0.75 - 0.5) /
            // 0.5 = 0.5 of its length.
            float localProgress = class_3532.method_15363(
                    (progress - path.startProgress) / (1.0F - path.startProgress), 0.0F, 1.0F);
            if (localProgress <= 0.0F) {
                continue;
            }
            // Each path is drawn twice: a wide blue band at up to 120 alpha, then a narrow
            // near-white core at up to 255, both scaled by fade.
            renderBoltPath(buffer, matrix, cameraPos, path.points, localProgress, 0.095,
                    122, 185, 255, Math.round(120.0F * fade));
            renderBoltPath(buffer, matrix, cameraPos, path.points, localProgress, 0.026,
                    244, 251, 255, Math.round(255.0F * fade));
        }
        class_286.method_43433(buffer.method_1326());

        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.depthMask(true);
    }

    private static void renderBoltPath(class_287 buffer, Matrix4f matrix, class_243 cameraPos,
                                       List<class_243> points, float progress, double width,
                                       int red, int green, int blue, int alpha) {
        // Draws the first progress fraction of the polyline. For the 17-point main path and
        // progress 0.53, scaled is 8.48: segments 0 to 7 are drawn whole, and a partial quad
        // covers 0.48 of the way from point 8 toward point 9.
        float scaled = progress * (points.size() - 1);
        int wholeSegments = Math.min(points.size() - 1, class_3532.method_15375(scaled));
        for (int i = 0; i < wholeSegments; i++) {
            boltQuad(buffer, matrix, cameraPos, points.get(i), points.get(i + 1), width, red, green, blue, alpha);
        }
        // At progress 1 all segments are whole and no partial quad is added; a zero remainder also
        // adds none.
        if (wholeSegments < points.size() - 1) {
            float remainder = scaled - wholeSegments;
            if (remainder > 0.0F) {
                class_243 start = points.get(wholeSegments);
                class_243 end = start.method_35590(points.get(wholeSegments + 1), remainder);
                boltQuad(buffer, matrix, cameraPos, start, end, width, red, green, blue, alpha);
            }
        }
    }

    /**
     * Emits one segment as a flat band of half-width width, made of the two triangles a-b-c and
     * a-c-d.
     */
    private static void boltQuad(class_287 buffer, Matrix4f matrix, class_243 cameraPos,
                                 class_243 start, class_243 end, double width,
                                 int red, int green, int blue, int alpha) {
        class_243 direction = end.method_1020(start);
        // Near-zero-length segments give no usable direction, so they are skipped.
        if (direction.method_1027() < 1.0E-6) {
            return;
        }

        class_243 midpoint = start.method_1019(end).method_1021(0.5);
        // The side offset comes from the segment direction and the vector from the midpoint to the
        // camera, so it tracks the viewer. When that result is too small, the world Y axis is
        // tried and then a fixed X offset, so side is never near zero before it is scaled.
        class_243 side = direction.method_1036(cameraPos.method_1020(midpoint));
        if (side.method_1027() < 1.0E-6) {
            side = direction.method_1036(new class_243(0.0, 1.0, 0.0));
        }
        if (side.method_1027() < 1.0E-6) {
            side = new class_243(1.0, 0.0, 0.0);
        }
        side = side.method_1029().method_1021(width);

        class_243 a = start.method_1020(side);
        class_243 b = start.method_1019(side);
        class_243 c = end.method_1019(side);
        class_243 d = end.method_1020(side);
        colorVertex(buffer, matrix, a, red, green, blue, alpha);
        colorVertex(buffer, matrix, b, red, green, blue, alpha);
        colorVertex(buffer, matrix, c, red, green, blue, alpha);
        colorVertex(buffer, matrix, a, red, green, blue, alpha);
        colorVertex(buffer, matrix, c, red, green, blue, alpha);
        colorVertex(buffer, matrix, d, red, green, blue, alpha);
    }

    /**
     * Builds one jagged main path plus three short branches from a Random seeded with seed, so
     * equal inputs always give the same shape. Changing the order or number of random draws
     * changes the shape produced for any given seed.
     */
    private static List<BoltPath> createBoltPaths(class_243 start, class_243 end, long seed) {
        Random random = new Random(seed);
        class_243 axis = end.method_1020(start);
        // The 0.001 floor prevents division by zero when start and end coincide.
        double distance = Math.max(0.001, axis.method_1033());
        class_243 forward = axis.method_1021(1.0 / distance);
        // The reference is world up unless forward is steep (|y| of 0.88 or more), in which case X
        // is used instead.
        class_243 reference = Math.abs(forward.method_10214()) < 0.88
                ? new class_243(0.0, 1.0, 0.0)
                : new class_243(1.0, 0.0, 0.0);
        class_243 right = forward.method_1036(reference).method_1029();
        class_243 up = right.method_1036(forward).method_1029();
        // Jitter grows with distance and is capped at 0.78: a 10-block bolt gets 0.12 + 0.55 =
        // 0.67, and the cap is reached near 12.2 blocks.
        double amplitude = Math.min(0.78, 0.12 + distance * 0.055);

        List<class_243> main = new ArrayList<>(BOLT_SEGMENTS + 1);
        for (int i = 0; i <= BOLT_SEGMENTS; i++) {
            double progress = i / (double) BOLT_SEGMENTS;
            class_243 point = start.method_1019(axis.method_1021(progress));
            // The end points stay unjittered, so the bolt meets start and end exactly. The sine
            // envelope makes the jitter largest midway and small near both ends.
            if (i > 0 && i < BOLT_SEGMENTS) {
                double envelope = Math.sin(Math.PI * progress);
                point = point.method_1019(right.method_1021(
                                (random.nextDouble() * 2.0 - 1.0) * amplitude * envelope))
                        .method_1019(up.method_1021(
                                (random.nextDouble() * 2.0 - 1.0) * amplitude * envelope));
            }
            main.add(point);
        }

        List<BoltPath> paths = new ArrayList<>();
        paths.add(new BoltPath(main, 0.0F));
        // Branch origins at main indices 4, 8 and 12 get start progress 0.25, 0.5 and 0.75, so
        // each branch begins growing when the head reaches it.
        for (int branchIndex : new int[]{4, 8, 12}) {
            class_243 branchStart = main.get(branchIndex);
            double side = random.nextBoolean() ? 1.0 : -1.0;
            // A branch end lies 5–9% of the bolt length further forward, 0.35–0.77 toward one
            // random side, and within ±0.38 vertically.
            class_243 branchEnd = branchStart
                    .method_1019(forward.method_1021(distance * (0.05 + random.nextDouble() * 0.04)))
                    .method_1019(right.method_1021(side * (0.35 + random.nextDouble() * 0.42)))
                    .method_1019(up.method_1021((random.nextDouble() * 2.0 - 1.0) * 0.38));
            List<class_243> branch = new ArrayList<>(4);
            branch.add(branchStart);
            for (int point = 1; point <= 3; point++) {
                double progress = point / 3.0;
                class_243 linear = branchStart.method_35590(branchEnd, progress);
                // Only the two inner branch points get ±0.16 of jitter; the last point stays at
                // branchEnd.
                if (point < 3) {
                    linear = linear
                            .method_1019(right.method_1021(
                                    (random.nextDouble() * 2.0 - 1.0) * 0.16))
                            .method_1019(up.method_1021(
                                    (random.nextDouble() * 2.0 - 1.0) * 0.16));
                }
                branch.add(linear);
            }
            paths.add(new BoltPath(branch, branchIndex / (float) BOLT_SEGMENTS));
        }
        return List.copyOf(paths);
    }

    /**
     * Every vertex passes through here. Alpha is clamped to 0..255, so callers may pass larger
     * values.
     */
    private static void colorVertex(class_287 buffer, Matrix4f matrix, class_243 position,
                                    int red, int green, int blue, int alpha) {
        buffer.method_22918(matrix, (float) position.method_10216(), (float) position.method_10214(),
                        (float) position.method_10215())
                .method_1336(red, green, blue, class_3532.method_15340(alpha, 0, 255))
                .method_1344();
    }

    /**
     * startProgress is the head progress at which this path starts to appear; it is 0 for the main
     * path.
     */
    private record BoltPath(List<class_243> points, float startProgress) {
    }

    /**
     * Per-player charge state; only tick advances ageTicks, which it caps at durationTicks.
     */
    private static final class ChargeEffect {
        private final class_5321<class_1937> dimension;
        private final class_2338 rosePos;
        private final int durationTicks;
        private int ageTicks;

        private ChargeEffect(class_5321<class_1937> dimension, class_2338 rosePos, int durationTicks) {
            this.dimension = dimension;
            this.rosePos = rosePos;
            this.durationTicks = durationTicks;
        }
    }

    /**
     * A bolt's shape is fixed at creation; only ageTicks changes, advanced by tick until the bolt
     * is removed.
     */
    private static final class BoltEffect {
        private final class_5321<class_1937> dimension;
        /**
         * The point the bolt leaves from; render draws a halo here.
         */
        private final class_243 start;
        private final int durationTicks;
        private final List<BoltPath> paths;
        private int ageTicks;

        private BoltEffect(class_5321<class_1937> dimension, class_243 start, int durationTicks,
                           List<BoltPath> paths) {
            this.dimension = dimension;
            this.start = start;
            this.durationTicks = durationTicks;
            this.paths = paths;
        }
    }
}
