// Stand-in for Minecraft's AbstractTexture (intermediary class_1044): only what Dreamshift calls; there is no GPU texture behind it.
package net.minecraft;

public abstract class class_1044 implements AutoCloseable {
    /** bind: nothing to bind without a GPU. */
    public void method_23207() {
    }

    /** close: releases the GPU texture id, of which there is none. */
    @Override
    public void close() {
    }
}
