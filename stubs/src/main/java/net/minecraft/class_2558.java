// Stand-in for Minecraft's ClickEvent (intermediary class_2558): only what Dreamshift calls.
package net.minecraft;

public class class_2558 {
    public final class_2559 action;
    public final String value;

    public class_2558(class_2559 action, String value) {
        this.action = action;
        this.value = value;
    }

    /** ClickEvent.Action */
    public enum class_2559 {
        field_11750 // RUN_COMMAND
    }
}
