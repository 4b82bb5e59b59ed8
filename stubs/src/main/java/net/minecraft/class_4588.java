// Stand-in for Minecraft's VertexConsumer (intermediary class_4588): only what Dreamshift calls.
package net.minecraft;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public interface class_4588 {
    /** vertex: a position transformed by the pose matrix. */
    class_4588 method_22918(Matrix4f pose, float x, float y, float z);

    /** color */
    class_4588 method_1336(int red, int green, int blue, int alpha);

    /** uv */
    class_4588 method_22913(float u, float v);

    /** overlayCoords */
    class_4588 method_22922(int overlay);

    /** uv2: packed light */
    class_4588 method_22916(int light);

    /** normal */
    class_4588 method_23763(Matrix3f normal, float x, float y, float z);

    /** endVertex */
    void method_1344();
}
