// Stand-in for Minecraft's Screen (intermediary class_437): only what Dreamshift calls; screens draw nothing.
package net.minecraft;

public abstract class class_437 {
    protected final class_2561 field_22785; // title
    protected class_310 field_22787; // minecraft
    protected class_327 field_22793; // font
    public int field_22789; // width
    public int field_22790; // height

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    /** init(Minecraft, width, height): Minecraft.setScreen calls it when the screen opens. */
    public final void method_25423(class_310 minecraft, int width, int height) {
        // Minecraft also clears widgets and runs the no-argument init() here; this stub doesn't.
        this.field_22787 = minecraft;
        this.field_22793 = minecraft.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
    }

    /** getTitle */
    public class_2561 method_25440() { return field_22785; }

    /** render: draws nothing. */
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
    }

    /** shouldCloseOnEsc */
    public boolean method_25422() { return true; }

    /** shouldNarrateNavigation */
    protected boolean method_48262() { return true; }

    /** isPauseScreen */
    public boolean method_25421() { return true; }

    /** onClose */
    public void method_25419() {
        field_22787.method_1507(null);
    }

    /** removed: Minecraft.setScreen calls it when the screen is replaced or closed; a hook for subclasses. */
    public void method_25432() {
    }
}
