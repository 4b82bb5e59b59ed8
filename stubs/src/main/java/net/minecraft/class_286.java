// Stand-in for Minecraft's BufferUploader (intermediary class_286): there is no GPU, so a finished batch is dropped undrawn.
package net.minecraft;

public class class_286 {
    private static long vertices;

    /** drawWithShader: draws nothing; only the vertex count is kept. */
    public static void method_43433(class_287.class_7433 buffer) {
        vertices += buffer.vertexCount();
    }

    /** Host-side: the vertices handed over for drawing so far. */
    public static long drawnVertices() { return vertices; }
}
