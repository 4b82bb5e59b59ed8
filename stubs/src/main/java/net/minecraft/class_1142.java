// Stand-in for Minecraft's MusicManager (intermediary class_1142): plays one music track at a time through the sound manager.
package net.minecraft;

public class class_1142 {
    private final class_310 minecraft;
    private class_1113 field_5574; // currentMusic

    public class_1142(class_310 minecraft) {
        this.minecraft = minecraft;
    }

    /** Forgets a track the sound manager no longer plays; nothing picks situational music here. */
    public void tick() {
        if (field_5574 != null && !minecraft.method_1483().method_4877(field_5574)) {
            field_5574 = null;
        }
    }

    public void startPlaying(class_5195 music) {
        method_4859();
        field_5574 = new class_1109(music.event, class_3419.field_15253, 1.0F, 1.0F);
        minecraft.method_1483().method_4873(field_5574);
    }

    /** stopPlaying */
    public void method_4859() {
        if (field_5574 != null) {
            minecraft.method_1483().method_4870(field_5574);
            field_5574 = null;
        }
    }
}
