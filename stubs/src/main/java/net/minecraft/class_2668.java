// Stand-in for Minecraft's ClientboundGameEventPacket (intermediary class_2668): a game event (here weather) with its value.
package net.minecraft;

public class class_2668 implements class_2596 {
    /**
     * Named here; the game's types carry int ids.
     */
    public static final class_5402 field_25646 = new class_5402("start_raining");
    public static final class_5402 field_25647 = new class_5402("stop_raining");
    public static final class_5402 field_25652 = new class_5402("rain_level_change");
    public static final class_5402 field_25653 = new class_5402("thunder_level_change");

    private final class_5402 event;
    private final float param;

    public class_2668(class_5402 event, float param) {
        this.event = event;
        this.param = param;
    }

    // Host-side getters the client reads.
    public class_5402 event() { return event; }
    public float param() { return param; }

    /** ClientboundGameEventPacket.Type */
    public record class_5402(String name) {
    }
}
