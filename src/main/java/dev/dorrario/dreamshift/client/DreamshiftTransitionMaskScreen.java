/*
 * A screen with a fixed title whose render draws only the transition mask overlay, with no
 * background, and whose three overridden boolean hooks all return false.
 * DreamshiftTransitionMaskState keeps one instance and shows it in place of class_434 and
 * class_435 screens.
 */
package dev.dorrario.dreamshift.client;

import net.minecraft.class_332;
import net.minecraft.class_333;
import net.minecraft.class_437;

public final class DreamshiftTransitionMaskScreen extends class_437 {
    DreamshiftTransitionMaskScreen() {
        super(class_333.field_18967);
    }

    @Override
    public boolean method_25422() {
        return false;
    }

    @Override
    protected boolean method_48262() {
        return false;
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        DreamshiftTransitionMaskOverlay.render(guiGraphics);
    }
}
