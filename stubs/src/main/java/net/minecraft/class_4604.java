// Stand-in for Minecraft's Frustum (intermediary class_4604): a real view-volume test (JOML) of boxes around the camera.
package net.minecraft;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

public class class_4604 {
    private final FrustumIntersection intersection;
    private double cameraX;
    private double cameraY;
    private double cameraZ;

    public class_4604(Matrix4f pose, Matrix4f projection) {
        this.intersection = new FrustumIntersection(new Matrix4f(projection).mul(pose));
    }

    /** prepare: the camera position the boxes are tested from. */
    public void prepare(double cameraX, double cameraY, double cameraZ) {
        this.cameraX = cameraX;
        this.cameraY = cameraY;
        this.cameraZ = cameraZ;
    }

    /** isVisible */
    public boolean method_23093(class_238 box) {
        return intersection.testAab(
                (float) (box.field_1323 - cameraX), (float) (box.field_1322 - cameraY), (float) (box.field_1321 - cameraZ),
                (float) (box.field_1320 - cameraX), (float) (box.field_1325 - cameraY), (float) (box.field_1324 - cameraZ));
    }
}
