// Stand-in for Minecraft's FlatLevelSource (intermediary class_2897): a flat generator's settings (generation is left out).
package net.minecraft;

public class class_2897 extends class_2794 {
    private final class_3232 settings;

    public class_2897(class_3232 settings) {
        this.settings = settings;
    }

    // host-side
    public class_3232 settings() { return settings; }
}
