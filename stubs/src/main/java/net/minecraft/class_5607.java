// Stand-in for Minecraft's LayerDefinition (intermediary class_5607): a mesh and its texture size, baked into model parts.
package net.minecraft;

public class class_5607 {
    private final class_5609 mesh;
    private final int textureWidth;
    private final int textureHeight;

    private class_5607(class_5609 mesh, int textureWidth, int textureHeight) {
        this.mesh = mesh;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
    }

    /** create */
    public static class_5607 method_32110(class_5609 mesh, int textureWidth, int textureHeight) {
        return new class_5607(mesh, textureWidth, textureHeight);
    }

    /** bakeRoot */
    public class_630 bakeRoot() {
        // Texture size is ignored here, unlike Minecraft.
        return mesh.method_32111().bake();
    }
}
