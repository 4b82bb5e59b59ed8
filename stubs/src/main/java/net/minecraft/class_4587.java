// Stand-in for Minecraft's PoseStack (intermediary class_4587): a real stack of pose and normal matrices (JOML).
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class class_4587 {
    private final Deque<class_4665> poses = new ArrayDeque<>();

    public class_4587() {
        poses.push(new class_4665(new Matrix4f(), new Matrix3f()));
    }

    /** translate */
    public void method_22904(double x, double y, double z) {
        method_46416((float) x, (float) y, (float) z);
    }

    /** translate */
    public void method_46416(float x, float y, float z) {
        poses.peek().pose.translate(x, y, z);
    }

    /** scale; normals take the inverse scale (the inverse transpose of a diagonal matrix). */
    public void method_22905(float x, float y, float z) {
        class_4665 last = poses.peek();
        last.pose.scale(x, y, z);
        // Normals are scaled by 1/x, 1/y and 1/z as they are. Minecraft's PoseStack leaves them
        // unchanged for a uniform positive scale, and otherwise also multiplies by the inverse
        // cube root of their product.
        last.normal.scale(1.0F / x, 1.0F / y, 1.0F / z);
    }

    /** mulPose */
    public void method_22907(Quaternionf rotation) {
        class_4665 last = poses.peek();
        last.pose.rotate(rotation);
        last.normal.rotate(rotation);
    }

    /** pushPose */
    public void method_22903() {
        class_4665 last = poses.peek();
        poses.push(new class_4665(new Matrix4f(last.pose), new Matrix3f(last.normal)));
    }

    /** popPose */
    public void method_22909() {
        poses.pop();
    }

    /** last */
    public class_4665 method_23760() {
        return poses.peek();
    }

    /** PoseStack.Pose */
    public static final class class_4665 {
        private final Matrix4f pose;
        private final Matrix3f normal;

        class_4665(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f method_23761() { return pose; }

        public Matrix3f method_23762() { return normal; }
    }
}
