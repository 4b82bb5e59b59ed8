// Stand-in for Minecraft's BlockRenderDispatcher (intermediary class_776): only what Dreamshift calls or its mixin targets; draws nothing.
package net.minecraft;

import java.util.List;

public class class_776 {
    // Block models are baked from the resource packs, which is left out: every state's model has no quads.
    private static final class_1087 NO_QUADS = new class_1087() {
        @Override public List<class_777> method_4707(class_2680 state, class_2350 side, class_5819 random) { return List.of(); }
        @Override public boolean method_4708() { return false; }
        @Override public boolean method_4712() { return false; }
        @Override public boolean method_24304() { return false; }
        @Override public boolean method_4713() { return false; }
        @Override public class_1058 method_4711() { return new class_1058(); }
        @Override public class_809 method_4709() { return new class_809(); }
        @Override public class_806 method_4710() { return new class_806(); }
    };

    /** renderSingleBlock: draws nothing. */
    public void method_3353(class_2680 state, class_4587 pose, class_4597 buffers, int light, int overlay) {
    }

    /**
     * renderBatched (the slit mixin's target, under that name): terrain meshing draws the block at pos with the
     * model picked for its state. The drawing, and the level, pose, buffer and random it takes, are left out.
     */
    public void renderBatched(class_2680 state, class_2338 pos) {
        getBlockModel(state);
    }

    /** getBlockModel, named as the slit mixin's @Redirect names it. */
    public class_1087 getBlockModel(class_2680 state) { return NO_QUADS; }

    /** getBlockModel under its intermediary name. */
    public class_1087 method_3349(class_2680 state) { return getBlockModel(state); }
}
