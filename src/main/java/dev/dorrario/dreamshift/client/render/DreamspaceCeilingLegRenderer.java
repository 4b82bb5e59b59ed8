/*
 * Draws a ceiling-leg entity as a bent, tapered tube of opaque black triangles running from the
 * entity's position to its end offset. The render entry point turns on blending, turns off culling
 * and opens a position-and-colour triangle buffer. It then passes the pose matrix and the leg's
 * direction, length, widths and entity id to the geometry builder. That builder samples six path
 * points with a radius each, turns each point into a twisted seven-sided ring, and joins the rings
 * with quads plus a triangle fan at each end. The entity id seeds the bend and twist, so a given
 * leg keeps the same shape every frame.
 */
package dev.dorrario.dreamshift.client.render;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.dorrario.dreamshift.entity.DreamspaceCeilingLegEntity;

import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4604;
import net.minecraft.class_5617;
import net.minecraft.class_757;
import net.minecraft.class_897;

import org.joml.Matrix4f;

public final class DreamspaceCeilingLegRenderer extends class_897<DreamspaceCeilingLegEntity> {
    /**
     * Number of segments along the leg; the path is sampled at PATH_STEPS + 1 points, so 5 gives
     * six rings at progress 0, 0.2, 0.4, 0.6, 0.8 and 1.0.
     */
    private static final int PATH_STEPS = 5;
    /**
     * Sides per ring; with 5 segments the mesh has 70 side triangles plus 7 per end cap, 84
     * triangles in all.
     */
    private static final int RING_SIDES = 7;
    /**
     * Upper limit on the sideways arc offset; below it the bend is length * 0.045, so every leg
     * longer than about 9.3 blocks gets this same value.
     */
    private static final float MAX_BEND = 0.42F;
    /**
     * Fraction of the cone radius added at joints, so a joint weight of 1 makes a ring 1.45 times
     * the plain taper radius.
     */
    private static final float JOINT_BULGE = 0.45F;

    public DreamspaceCeilingLegRenderer(class_5617.class_5618 context) {
        super(context);
        // Zero shadow radius, so no ground shadow is drawn under the leg.
        field_4673 = 0.0F;
    }

    @Override
    public boolean method_3933(DreamspaceCeilingLegEntity entity, class_4604 frustum, double cameraX, double cameraY, double cameraZ) {
        // Also tests the entity's own bounding box against the frustum, so the leg is still drawn
        // when the parent check alone would reject it.
        return super.method_3933(entity, frustum, cameraX, cameraY, cameraZ) || frustum.method_23093(entity.method_5830());
    }

    @Override
    public void method_3936(DreamspaceCeilingLegEntity entity, float entityYaw, float partialTick, class_4587 poseStack, class_4597 bufferSource, int packedLight) {
        class_243 offset = entity.getEndOffset();
        float length = (float) offset.method_1033();
        // Near-zero offsets are skipped, both because nothing visible would be drawn and because
        // the next line divides by the length.
        if (length <= 0.01F) {
            return;
        }

        class_243 direction = offset.method_1021(1.0 / length);
        poseStack.method_22903();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // With culling off both faces of every triangle are drawn, so the tube shows whichever way
        // a face is wound.
        RenderSystem.disableCull();
        RenderSystem.setShader(class_757::method_34540);
        Matrix4f matrix = poseStack.method_23760().method_23761();
        class_287 buffer = class_289.method_1348().method_1349();
        // Triangle mode with position and colour only: every three vertices written by vertex()
        // form one triangle, and no texture or light data is written.
        buffer.method_1328(class_293.class_5596.field_27379, class_290.field_1576);
        emitTaperedLeg(buffer, matrix, direction, length, entity.getStartWidth(), entity.getEndWidth(), entity.method_5628());
        // Draws the finished buffer at once; this has to come before cull and blend are restored
        // below so the leg is drawn with the settings made above.
        class_286.method_43433(buffer.method_1326());
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        poseStack.method_22909();
    }

    private static void emitTaperedLeg(class_287 buffer, Matrix4f matrix, class_243 direction, float length, float startWidth, float endWidth, int id) {
        // The cross products need a reference vector that is not parallel to the direction, so a
        // mostly vertical leg uses the X axis instead of Y. Example: direction (0,-1,0) takes base
        // (1,0,0), which gives right (0,0,1) and up (-1,0,0).
        class_243 base = Math.abs(direction.method_10214()) > 0.95 ? new class_243(1.0, 0.0, 0.0) : new class_243(0.0, 1.0, 0.0);
        class_243 right = direction.method_1036(base).method_1029();
        class_243 up = direction.method_1036(right).method_1029();
        // Passed as the alpha argument next to zero red, green and blue, so every vertex is opaque
        // black.
        int color = 255;
        class_243[] centers = new class_243[PATH_STEPS + 1];
        float[] radii = new float[PATH_STEPS + 1];
        // Per-entity phase so each leg bends and twists differently
        double angle = (id * 0.61803398875) % (Math.PI * 2.0D);
        // Example: a 5-block leg bends by 5 * 0.045 = 0.225.
        double bend = Math.min(MAX_BEND, length * 0.045F);
        class_243 arcAxis = right.method_1021(Math.cos(angle)).method_1019(up.method_1021(Math.sin(angle)));
        // Second sideways direction that uses 0.7 times the angle, so it usually points somewhere
        // other than the arc axis.
        class_243 countercurve = right.method_1021(-Math.sin(angle * 0.7D)).method_1019(up.method_1021(Math.cos(angle * 0.7D)));

        for (int i = 0; i <= PATH_STEPS; i++) {
            float progress = i / (float) PATH_STEPS;
            // Half of the interpolated width, so the widths act as diameters. Example: start 1.0,
            // end 0.5 and progress 0 give 0.5, and a joint weight of 1 raises the radius to 0.5 +
            // 0.5 * 0.45 = 0.725.
            double coneRadius = class_3532.method_16439(progress, startWidth, endWidth) * 0.5D;
            double jointRadius = jointWeight(progress) * coneRadius * JOINT_BULGE;
            // 0 at both ends and 1 at the middle, so the main arc leaves the endpoints in place.
            double curve = Math.sin(progress * Math.PI);
            // One full sine period: zero at the ends and the middle, positive in the first half
            // and negative in the second, which gives an S-shaped offset at 35% of the bend.
            double countercurveStrength = Math.sin(progress * Math.PI * 2.0D);
            class_243 center = direction.method_1021(length * progress)
                .method_1019(arcAxis.method_1021(curve * bend))
                .method_1019(countercurve.method_1021(countercurveStrength * bend * 0.35D));
            centers[i] = center;
            radii[i] = (float) (coneRadius + jointRadius);
        }

        class_243[][] rings = new class_243[PATH_STEPS + 1][RING_SIDES];
        for (int i = 0; i <= PATH_STEPS; i++) {
            // Each ring turns a further 0.53 rad, so the tube's edges spiral along the leg.
            double twist = angle + (i * 0.53D);
            for (int side = 0; side < RING_SIDES; side++) {
                double sideAngle = twist + ((Math.PI * 2.0D) * side / RING_SIDES);
                // Rings lie in the right/up plane, across the straight start-to-end direction
                // rather than across the bent path.
                class_243 radial = right.method_1021(Math.cos(sideAngle)).method_1019(up.method_1021(Math.sin(sideAngle)));
                rings[i][side] = centers[i].method_1019(radial.method_1021(radii[i]));
            }
        }

        // The start cap passes each triangle's ring vertices in the opposite order to the end cap,
        // since the two fans face opposite ends of the tube.
        cap(buffer, matrix, centers[0], rings[0], true, color);
        for (int i = 0; i < PATH_STEPS; i++) {
            for (int side = 0; side < RING_SIDES; side++) {
                // Wraps the last side back to side 0 to close the ring.
                int next = (side + 1) % RING_SIDES;
                quad(buffer, matrix, rings[i][side], rings[i][next], rings[i + 1][next], rings[i + 1][side], color);
            }
        }
        cap(buffer, matrix, centers[PATH_STEPS], rings[PATH_STEPS], false, color);
    }

    private static double jointWeight(float progress) {
        // Three peaks that each reach 1, at the start, the middle and the tip; the high powers
        // make each one fall off quickly. Example: progress 0.2 gives 0.8^10 ≈ 0.107, while 0.4
        // and 0.6 give sin(0.4π)^8 ≈ 0.67, so the middle bulge is spread over those two rings
        // because 0.5 itself is never sampled.
        double roundedEnd = Math.pow(1.0D - progress, 10.0D);
        double center = Math.pow(Math.sin(progress * Math.PI), 8.0D);
        double tipEnd = Math.pow(progress, 10.0D);
        return Math.max(Math.max(roundedEnd, center), tipEnd);
    }

    /**
     * Fans triangles from the centre point to each ring edge; the reverse flag swaps the two ring
     * vertices and so flips the winding.
     */
    private static void cap(class_287 buffer, Matrix4f matrix, class_243 center, class_243[] ring, boolean reverse, int color) {
        for (int side = 0; side < RING_SIDES; side++) {
            int next = (side + 1) % RING_SIDES;
            if (reverse) {
                triangle(buffer, matrix, center, ring[next], ring[side], color);
            } else {
                triangle(buffer, matrix, center, ring[side], ring[next], color);
            }
        }
    }

    private static void quad(class_287 buffer, Matrix4f matrix, class_243 a, class_243 b, class_243 c, class_243 d, int color) {
        // Splits along the a–c diagonal, so a, b, c and d must go around the quad in order.
        triangle(buffer, matrix, a, b, c, color);
        triangle(buffer, matrix, a, c, d, color);
    }

    private static void triangle(class_287 buffer, Matrix4f matrix, class_243 a, class_243 b, class_243 c, int color) {
        vertex(buffer, matrix, a, color);
        vertex(buffer, matrix, b, color);
        vertex(buffer, matrix, c, color);
    }

    private static void vertex(class_287 buffer, Matrix4f matrix, class_243 point, int color) {
        // Each point is transformed by the pose matrix as it is written, so the geometry is built
        // in the entity's local space.
        buffer.method_22918(matrix, (float) point.method_10216(), (float) point.method_10214(), (float) point.method_10215())
            .method_1336(0, 0, 0, color)
            .method_1344();
    }

    @Override
    public class_2960 method_3931(DreamspaceCeilingLegEntity entity) {
        // Plain white texture; the leg's vertices carry no texture coordinates.
        return new class_2960("minecraft", "textures/misc/white.png");
    }

    @Override
    protected int method_24087(DreamspaceCeilingLegEntity entity, class_2338 pos) {
        return 0xF000F0;
    }
}
