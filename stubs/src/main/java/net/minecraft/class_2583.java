// Stand-in for Minecraft's Style (intermediary class_2583): only what Dreamshift calls.
package net.minecraft;

/** Immutable; the renderer that would draw it is left out, so it only records what was set. */
public final class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null, null, null, null, null);
    /**
     * applyFormat stores any format here, even ITALIC or RESET, which the game handles separately.
     */
    public final class_124 color;
    public final Boolean italic;
    public final Boolean underlined;
    public final class_2558 clickEvent;
    public final class_2568 hoverEvent;

    private class_2583(class_124 color, Boolean italic, Boolean underlined, class_2558 clickEvent, class_2568 hoverEvent) {
        this.color = color;
        this.italic = italic;
        this.underlined = underlined;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    /** applyFormat */
    public class_2583 method_10977(class_124 format) { return new class_2583(format, italic, underlined, clickEvent, hoverEvent); }

    /** withItalic */
    public class_2583 method_10978(Boolean value) { return new class_2583(color, value, underlined, clickEvent, hoverEvent); }

    /** withUnderlined */
    public class_2583 method_30938(Boolean value) { return new class_2583(color, italic, value, clickEvent, hoverEvent); }

    /** withClickEvent */
    public class_2583 method_10958(class_2558 event) { return new class_2583(color, italic, underlined, event, hoverEvent); }

    /** withHoverEvent */
    public class_2583 method_10949(class_2568 event) { return new class_2583(color, italic, underlined, clickEvent, event); }
}
