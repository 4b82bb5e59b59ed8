// Stand-in for Minecraft's SimpleSoundInstance (intermediary class_1109): only what Dreamshift calls.
package net.minecraft;

public class class_1109 extends class_1102 {
    /** A sound heard the same everywhere: relative to the listener, without attenuation. */
    class_1109(class_3414 sound, class_3419 source, float volume, float pitch) {
        super(sound, source, class_1113.method_43221());
        this.field_5442 = volume;
        this.field_5441 = pitch;
        this.field_18936 = true;
        this.field_5440 = class_1113.class_1114.field_5476;
    }

    /** A sound at a point, fading with distance. */
    public class_1109(class_3414 sound, class_3419 source, float volume, float pitch, class_5819 random, double x, double y, double z) {
        super(sound, source, random);
        this.field_5442 = volume;
        this.field_5441 = pitch;
        this.field_5439 = x;
        this.field_5450 = y;
        this.field_5449 = z;
    }

    /** forUI */
    public static class_1109 method_4757(class_3414 sound, float pitch, float volume) {
        return new class_1109(sound, class_3419.field_15250, volume, pitch);
    }
}
