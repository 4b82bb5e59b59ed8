// Stand-in for Minecraft's ClientPacketListener (intermediary class_634): the client's connection; applies the time and weather packets Dreamshift hooks.
package net.minecraft;

public class class_634 {
    private final class_310 minecraft;

    public class_634(class_310 minecraft) {
        this.minecraft = minecraft;
    }

    /** Sets the client level's clocks; a stopped daylight cycle keeps the day time still. */
    public void handleSetTime(class_2761 packet) {
        class_638 level = minecraft.field_1687;
        if (level != null) {
            level.setGameTime(packet.gameTime());
            level.method_8435(packet.dayTime());
            level.daylightCycle = packet.daylightCycle();
        }
    }

    /** Applies the weather events: rain starting or stopping, and the rain and thunder levels. */
    public void handleGameEvent(class_2668 packet) {
        class_638 level = minecraft.field_1687;
        if (level == null) {
            return;
        }
        class_2668.class_5402 event = packet.event();
        if (event == class_2668.field_25646 || event == class_2668.field_25647) {
            // Unlike Minecraft, the rain level is not reset to 0 or 1.
            level.method_28104().method_157(event == class_2668.field_25646);
        } else if (event == class_2668.field_25652) {
            level.method_8519(packet.param());
        } else if (event == class_2668.field_25653) {
            level.method_8496(packet.param());
        }
    }
}
