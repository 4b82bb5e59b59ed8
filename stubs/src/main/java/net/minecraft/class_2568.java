// Stand-in for Minecraft's HoverEvent (intermediary class_2568): only what Dreamshift calls.
package net.minecraft;

public class class_2568 {
    public final class_5247<?> action;
    public final Object value;

    public <T> class_2568(class_5247<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    /** HoverEvent.Action */
    public static class class_5247<T> {
        /** SHOW_TEXT */
        public static final class_5247<class_2561> field_24342 = new class_5247<>();
    }
}
