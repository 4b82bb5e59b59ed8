// Stand-in for Minecraft's BufferBuilder (intermediary class_287): counts the vertices it is given; nothing is uploaded (no GPU).
package net.minecraft;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Vertex calls here ignore their arguments and only a count reaches the finished batch, unlike
 * Minecraft's BufferBuilder, which writes each vertex's data into a buffer.
 */
public class class_287 implements class_4588 {
    private class_293.class_5596 mode;
    private class_293 format;
    private int vertices;
    private boolean building;

    /** begin */
    public void method_1328(class_293.class_5596 mode, class_293 format) {
        if (building) {
            throw new IllegalStateException("Already building!");
        }
        building = true;
        this.mode = mode;
        this.format = format;
        vertices = 0;
    }

    /** end: the finished batch, handed to BufferUploader. */
    public class_7433 method_1326() {
        if (!building) {
            throw new IllegalStateException("Not building!");
        }
        building = false;
        return new class_7433(mode, format, vertices);
    }

    @Override public class_4588 method_22918(Matrix4f pose, float x, float y, float z) { return this; }

    @Override public class_4588 method_1336(int red, int green, int blue, int alpha) { return this; }

    @Override public class_4588 method_22913(float u, float v) { return this; }

    @Override public class_4588 method_22922(int overlay) { return this; }

    @Override public class_4588 method_22916(int light) { return this; }

    @Override public class_4588 method_23763(Matrix3f normal, float x, float y, float z) { return this; }

    @Override public void method_1344() { vertices++; }

    /** BufferBuilder.RenderedBuffer */
    public record class_7433(class_293.class_5596 mode, class_293 format, int vertexCount) {
    }
}
