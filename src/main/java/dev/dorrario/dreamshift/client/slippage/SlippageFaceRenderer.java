/*
 * Draws thin vertical slits on the sides of blocks that hold open slippage faces, as a client-side
 * overlay pass. render runs a chain of gates first: client world readiness, config flags,
 * non-empty state and a matching dimension. It then gathers nearby open faces through
 * visibleOpenFaces and shifts the pose by the camera position, so every vertex can be given in
 * world coordinates. In legacy mode renderLegacyGlow draws an additive fading halo and then a
 * bright white core; otherwise each face gets one dark translucent quad. Every quad goes through
 * the quad and vertex helpers into one buffer per pass, and render then puts the blend, cull and
 * depth state back to defaults.
 */
package dev.dorrario.dreamshift.client.slippage;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.dorrario.dreamshift.client.DreamshiftClientReady;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.slippage.SlippageFace;
import dev.dorrario.dreamshift.slippage.SlippageState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_757;

import org.joml.Matrix4f;

public final class SlippageFaceRenderer {
    /**
     * Each quad sits this far outside the block surface so it does not z-fight with the block
     * face; 0.003 of a block.
     */
    private static final double FACE_OFFSET = 0.003D;
    /**
     * The slit covers 0.4375 to 0.5625 across the block, an eighth of a block wide.
     */
    private static final double SLIT_HALF_WIDTH = 0.0625D;
    /**
     * Trimmed from the top and bottom of the open slit only; the legacy slit keeps the full
     * two-block height.
     */
    private static final double SLIT_VERTICAL_INSET = 0.04D;
    /**
     * How far the legacy halo reaches beyond the slit on each side, in blocks; the vertical spread
     * below works the same way.
     */
    private static final double LEGACY_GLOW_HORIZONTAL_SPREAD = 0.25D;
    private static final double LEGACY_GLOW_VERTICAL_SPREAD = 0.18D;
    /**
     * Alpha at the halo's inner edge; the outer edge uses 0, so the halo fades outward.
     */
    private static final int LEGACY_GLOW_EDGE_ALPHA = 100;
    /**
     * Alpha of the dark open slit, 90 out of 255, about 35% opacity.
     */
    private static final int OPEN_ALPHA = 90;

    private SlippageFaceRenderer() {
    }
    /**
     * Every early return happens before any render state is touched, so those paths have nothing
     * to undo.
     */
    public static void render(class_4587 poseStack, class_4184 camera) {
        if (!DreamshiftClientReady.canUseImmersivePortalsClientWorlds()) {
            return;
        }

        DreamshiftConfig config = DreamshiftConfig.get();
        if (!config.enableSlippageFaces) {
            return;
        }

        boolean legacyMode = config.legacyMode;
        if (!legacyMode) {
            // Outside legacy mode the slit is drawn only when the overlay is enabled and the
            // compatibility check asks for the fallback.
            if (!config.enableSlippageOverlayRenderer || !ClientSlippageRenderCompatibility.shouldRenderSlitOverlayFallback()) {
                return;
            }
        }

        if (ClientSlippageState.isEmpty()) {
            return;
        }

        class_310 minecraft = class_310.method_1551();
        // Faces belong to ClientSlippageState.currentDimension(), so nothing is drawn while the
        // client world is a different one.
        if (!minecraft.field_1687.method_27983().equals(ClientSlippageState.currentDimension())) {
            return;
        }

        List<SlippageFace> visible = visibleOpenFaces(camera.method_19326());
        if (visible.isEmpty()) {
            return;
        }

        RenderSystem.enableDepthTest();
        RenderSystem.enableBlend();
        // With culling off, each quad shows from both sides whatever its vertex order.
        RenderSystem.disableCull();
        // Debug option, ignored in legacy mode: with depth writes and the depth test off, the slit
        // draws over any geometry in front of it.
        boolean depthHack = !legacyMode && config.debugSlippageOverlayDepthHack;
        if (depthHack) {
            RenderSystem.depthMask(false);
            RenderSystem.disableDepthTest();
        }
        RenderSystem.setShader(class_757::method_34540);

        poseStack.method_22903();
        class_243 cameraPosition = camera.method_19326();
        // Translating by minus the camera position lets the emit methods pass absolute block
        // coordinates. For example, a vertex at x=10.5 with the camera at x=8 lands 2.5 along x.
        poseStack.method_22904(-cameraPosition.method_10216(), -cameraPosition.method_10214(), -cameraPosition.method_10215());
        Matrix4f matrix = poseStack.method_23760().method_23761();

        if (legacyMode) {
            renderLegacyGlow(matrix, visible);
        } else {
            // Standard alpha blending, so the black quad at alpha 90 darkens whatever lies behind
            // it.
            RenderSystem.defaultBlendFunc();
            class_287 buffer = class_289.method_1348().method_1349();
            // The mode and format set here must match what vertex writes: a position then a color,
            // four vertices per face.
            buffer.method_1328(class_293.class_5596.field_27382, class_290.field_1576);
            for (SlippageFace face : visible) {
                emitOpenSlit(buffer, matrix, face);
            }
            // All visible faces go out in a single draw.
            class_286.method_43433(buffer.method_1326());
        }

        poseStack.method_22909();

        // Depth writes end up on whichever path ran, since the depth hack turns them off.
        RenderSystem.depthMask(true);
        if (depthHack) {
            RenderSystem.enableDepthTest();
        }
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    private static void renderLegacyGlow(Matrix4f matrix, List<SlippageFace> faces) {
        // Additive blending with depth writes off: overlapping halo bands brighten each other and
        // write no depth that could hide later quads.
        RenderSystem.depthMask(false);
        RenderSystem.blendFunc(
                GlStateManager.class_4535.SRC_ALPHA,
                GlStateManager.class_4534.ONE
        );

        class_287 glow = class_289.method_1348().method_1349();
        glow.method_1328(class_293.class_5596.field_27382, class_290.field_1576);
        for (SlippageFace face : faces) {
            emitLegacyLightSpill(glow, matrix, face);
        }
        class_286.method_43433(glow.method_1326());

        // Bright core drawn in the normal blend mode after the spill pass.
        RenderSystem.depthMask(true);
        RenderSystem.defaultBlendFunc();
        class_287 core = class_289.method_1348().method_1349();
        core.method_1328(class_293.class_5596.field_27382, class_290.field_1576);
        for (SlippageFace face : faces) {
            // The core quads are opaque white, alpha 255.
            emitLegacySlit(core, matrix, face);
        }
        class_286.method_43433(core.method_1326());
    }

    // Four quads framing the slit, fading from the inner edge out to transparent.
    private static void emitLegacyLightSpill(class_287 buffer, Matrix4f matrix, SlippageFace face) {
        class_2350 direction = face.face();
        // Horizontal centre of the slit: the block's x middle for the field_11043 and field_11035
        // sides, the z middle for field_11034 and field_11039. The two remaining cases only keep
        // the switch exhaustive and are returned on below.
        double centerHorizontal = switch (direction) {
            case field_11043, field_11035 -> face.pos().method_10263() + 0.5D;
            case field_11034, field_11039 -> face.pos().method_10260() + 0.5D;
            case field_11036, field_11033 -> 0.0D;
        };
        // Plane of the face, FACE_OFFSET outside the block. At z=20, field_11043 gives 19.997 and
        // field_11035 gives 21.003.
        double plane = switch (direction) {
            case field_11043 -> face.pos().method_10260() - FACE_OFFSET;
            case field_11035 -> face.pos().method_10260() + 1.0D + FACE_OFFSET;
            case field_11034 -> face.pos().method_10263() + 1.0D + FACE_OFFSET;
            case field_11039 -> face.pos().method_10263() - FACE_OFFSET;
            case field_11036, field_11033 -> 0.0D;
        };

        // Faces whose axis passes method_10178 get no halo.
        if (direction.method_10166().method_10178()) {
            return;
        }

        double innerHalfWidth = SLIT_HALF_WIDTH;
        // The slit spans from one block below pos up to one block above it, so it is two blocks
        // tall.
        double innerHalfHeight = 1.0D;
        double innerLeft = centerHorizontal - innerHalfWidth;
        double innerRight = centerHorizontal + innerHalfWidth;
        // Worked example, pos (10, 64, 20) on field_11043. The inner rectangle is x
        // 10.4375..10.5625 and y 63..65. The outer rectangle is x 10.1875..10.8125 and y
        // 62.82..65.18.
        double innerBottom = face.pos().method_10264() - innerHalfHeight;
        double innerTop = face.pos().method_10264() + innerHalfHeight;
        double outerLeft = innerLeft - LEGACY_GLOW_HORIZONTAL_SPREAD;
        double outerRight = innerRight + LEGACY_GLOW_HORIZONTAL_SPREAD;
        double outerBottom = innerBottom - LEGACY_GLOW_VERTICAL_SPREAD;
        double outerTop = innerTop + LEGACY_GLOW_VERTICAL_SPREAD;

        // The four quads are the top, right, bottom and left bands. Each joins an outer edge at
        // alpha 0 to the matching inner edge at alpha 100, and the color blends across the band.
        // Neighbouring bands share corner points, so the frame closes around the slit.
        glowQuad(buffer, matrix, direction, plane,
                outerLeft, outerTop, 0,
                outerRight, outerTop, 0,
                innerRight, innerTop, LEGACY_GLOW_EDGE_ALPHA,
                innerLeft, innerTop, LEGACY_GLOW_EDGE_ALPHA);
        glowQuad(buffer, matrix, direction, plane,
                outerRight, outerTop, 0,
                outerRight, outerBottom, 0,
                innerRight, innerBottom, LEGACY_GLOW_EDGE_ALPHA,
                innerRight, innerTop, LEGACY_GLOW_EDGE_ALPHA);
        glowQuad(buffer, matrix, direction, plane,
                outerRight, outerBottom, 0,
                outerLeft, outerBottom, 0,
                innerLeft, innerBottom, LEGACY_GLOW_EDGE_ALPHA,
                innerRight, innerBottom, LEGACY_GLOW_EDGE_ALPHA);
        glowQuad(buffer, matrix, direction, plane,
                outerLeft, outerBottom, 0,
                outerLeft, outerTop, 0,
                innerLeft, innerTop, LEGACY_GLOW_EDGE_ALPHA,
                innerLeft, innerBottom, LEGACY_GLOW_EDGE_ALPHA);
    }

    /**
     * Emits the four corners in the order given, each with its own alpha, on the face plane.
     */
    private static void glowQuad(
            class_287 buffer,
            Matrix4f matrix,
            class_2350 direction,
            double plane,
            double horizontal1, double y1, int alpha1,
            double horizontal2, double y2, int alpha2,
            double horizontal3, double y3, int alpha3,
            double horizontal4, double y4, int alpha4
    ) {
        glowVertex(buffer, matrix, direction, plane, horizontal1, y1, alpha1);
        glowVertex(buffer, matrix, direction, plane, horizontal2, y2, alpha2);
        glowVertex(buffer, matrix, direction, plane, horizontal3, y3, alpha3);
        glowVertex(buffer, matrix, direction, plane, horizontal4, y4, alpha4);
    }

    private static void glowVertex(class_287 buffer, Matrix4f matrix, class_2350 direction, double plane, double horizontal, double y, int alpha) {
        // Sides on axis field_11051 lie in a plane of fixed z, so horizontal becomes x; the other
        // sides have fixed x, so horizontal becomes z.
        if (direction.method_10166() == class_2350.class_2351.field_11051) {
            vertex(buffer, matrix, horizontal, y, plane, alpha);
        } else {
            vertex(buffer, matrix, plane, y, horizontal, alpha);
        }
    }
    /**
     * Keeps only PORTAL_OPEN faces off any method_10178 axis that lie within
     * slippageOverlayRenderDistance of the camera.
     */
    private static List<SlippageFace> visibleOpenFaces(class_243 cameraPosition) {
        DreamshiftConfig config = DreamshiftConfig.get();
        // Comparing squared distances avoids a square root per face. A distance of 32 gives 1024,
        // and faces exactly at the limit are kept.
        double maxDistanceSqr = config.slippageOverlayRenderDistance * config.slippageOverlayRenderDistance;
        List<SlippageFace> visible = new ArrayList<>();
        for (SlippageFace face : ClientSlippageState.faces()) {
            if (face.state() != SlippageState.PORTAL_OPEN || face.face().method_10166().method_10178()) {
                continue;
            }
            // The centre keeps pos's y unchanged, which is the middle of the two-block-tall slit.
            class_243 center = new class_243(face.pos().method_10263() + 0.5D, face.pos().method_10264(), face.pos().method_10260() + 0.5D);
            if (center.method_1025(cameraPosition) <= maxDistanceSqr) {
                visible.add(face);
            }
        }
        return visible;
    }

    private static void emitOpenSlit(class_287 buffer, Matrix4f matrix, SlippageFace face) {
        class_2350 direction = face.face();
        // For y=64 the open slit runs from 63.04 to 64.96.
        double minY = face.pos().method_10264() - 1.0D + SLIT_VERTICAL_INSET;
        double maxY = face.pos().method_10264() + 1.0D - SLIT_VERTICAL_INSET;
        double minHorizontal = 0.5D - SLIT_HALF_WIDTH;
        double maxHorizontal = 0.5D + SLIT_HALF_WIDTH;

        // Each case places the same rectangle on its side; opposite sides list the corners in
        // mirrored order.
        switch (direction) {
            case field_11043 -> {
                double z = face.pos().method_10260() - FACE_OFFSET;
                double minX = face.pos().method_10263() + minHorizontal;
                double maxX = face.pos().method_10263() + maxHorizontal;
                quad(buffer, matrix, minX, minY, z, maxX, minY, z, maxX, maxY, z, minX, maxY, z);
            }
            case field_11035 -> {
                double z = face.pos().method_10260() + 1.0D + FACE_OFFSET;
                double minX = face.pos().method_10263() + minHorizontal;
                double maxX = face.pos().method_10263() + maxHorizontal;
                quad(buffer, matrix, maxX, minY, z, minX, minY, z, minX, maxY, z, maxX, maxY, z);
            }
            case field_11034 -> {
                double x = face.pos().method_10263() + 1.0D + FACE_OFFSET;
                double minZ = face.pos().method_10260() + minHorizontal;
                double maxZ = face.pos().method_10260() + maxHorizontal;
                quad(buffer, matrix, x, minY, minZ, x, minY, maxZ, x, maxY, maxZ, x, maxY, minZ);
            }
            case field_11039 -> {
                double x = face.pos().method_10263() - FACE_OFFSET;
                double minZ = face.pos().method_10260() + minHorizontal;
                double maxZ = face.pos().method_10260() + maxHorizontal;
                quad(buffer, matrix, x, minY, maxZ, x, minY, minZ, x, maxY, minZ, x, maxY, maxZ);
            }
            // Any other direction emits nothing.
            default -> {
            }
        }
    }

    /**
     * Places the slit like emitOpenSlit, but at full two-block height with no inset, and opaque
     * white instead of dark.
     */
    private static void emitLegacySlit(class_287 buffer, Matrix4f matrix, SlippageFace face) {
        double halfWidth = SLIT_HALF_WIDTH;
        double halfHeight = 1.0D;
        double minY = face.pos().method_10264() - halfHeight;
        double maxY = face.pos().method_10264() + halfHeight;
        double minHorizontal = 0.5D - halfWidth;
        double maxHorizontal = 0.5D + halfWidth;
        class_2350 direction = face.face();

        switch (direction) {
            case field_11043 -> {
                double z = face.pos().method_10260() - FACE_OFFSET;
                double minX = face.pos().method_10263() + minHorizontal;
                double maxX = face.pos().method_10263() + maxHorizontal;
                quad(buffer, matrix, minX, minY, z, maxX, minY, z, maxX, maxY, z, minX, maxY, z, 255);
            }
            case field_11035 -> {
                double z = face.pos().method_10260() + 1.0D + FACE_OFFSET;
                double minX = face.pos().method_10263() + minHorizontal;
                double maxX = face.pos().method_10263() + maxHorizontal;
                quad(buffer, matrix, maxX, minY, z, minX, minY, z, minX, maxY, z, maxX, maxY, z, 255);
            }
            case field_11034 -> {
                double x = face.pos().method_10263() + 1.0D + FACE_OFFSET;
                double minZ = face.pos().method_10260() + minHorizontal;
                double maxZ = face.pos().method_10260() + maxHorizontal;
                quad(buffer, matrix, x, minY, minZ, x, minY, maxZ, x, maxY, maxZ, x, maxY, minZ, 255);
            }
            case field_11039 -> {
                double x = face.pos().method_10263() - FACE_OFFSET;
                double minZ = face.pos().method_10260() + minHorizontal;
                double maxZ = face.pos().method_10260() + maxHorizontal;
                quad(buffer, matrix, x, minY, maxZ, x, minY, minZ, x, maxY, minZ, x, maxY, maxZ, 255);
            }
            default -> {
            }
        }
    }

    /**
     * Fixed-color variant, black at OPEN_ALPHA, used for the open slit.
     */
    private static void quad(
            class_287 buffer,
            Matrix4f matrix,
            double x1, double y1, double z1,
            double x2, double y2, double z2,
            double x3, double y3, double z3,
            double x4, double y4, double z4
    ) {
        vertex(buffer, matrix, x1, y1, z1, 0, 0, 0, OPEN_ALPHA);
        vertex(buffer, matrix, x2, y2, z2, 0, 0, 0, OPEN_ALPHA);
        vertex(buffer, matrix, x3, y3, z3, 0, 0, 0, OPEN_ALPHA);
        vertex(buffer, matrix, x4, y4, z4, 0, 0, 0, OPEN_ALPHA);
    }

    /**
     * White quad with one alpha shared by all four vertices.
     */
    private static void quad(
            class_287 buffer,
            Matrix4f matrix,
            double x1, double y1, double z1,
            double x2, double y2, double z2,
            double x3, double y3, double z3,
            double x4, double y4, double z4,
            int alpha
    ) {
        vertex(buffer, matrix, x1, y1, z1, alpha);
        vertex(buffer, matrix, x2, y2, z2, alpha);
        vertex(buffer, matrix, x3, y3, z3, alpha);
        vertex(buffer, matrix, x4, y4, z4, alpha);
    }

    private static void vertex(class_287 buffer, Matrix4f matrix, double x, double y, double z, int alpha) {
        vertex(buffer, matrix, x, y, z, 255, 255, 255, alpha);
    }

    private static void vertex(class_287 buffer, Matrix4f matrix, double x, double y, double z, int red, int green, int blue, int alpha) {
        // Applies the matrix to the position, sets the color, then finishes the vertex.
        buffer.method_22918(matrix, (float) x, (float) y, (float) z)
                .method_1336(red, green, blue, alpha)
                .method_1344();
    }
}
