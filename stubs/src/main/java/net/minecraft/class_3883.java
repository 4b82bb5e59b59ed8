// Stand-in for Minecraft's RenderLayerParent (intermediary class_3883): only what Dreamshift calls.
package net.minecraft;

public interface class_3883<T extends class_1297, M> {
    /** getModel */
    M method_4038();
}
