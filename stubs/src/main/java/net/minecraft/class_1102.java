// Stand-in for Minecraft's AbstractSoundInstance (intermediary class_1102): a sound to play and its settings.
package net.minecraft;

public abstract class class_1102 implements class_1113 {
    protected final class_3414 sound;
    protected final class_3419 source;
    protected final class_5819 random;
    protected float field_5442 = 1.0F; // volume
    protected float field_5441 = 1.0F; // pitch
    protected double field_5439; // x
    protected double field_5450; // y
    protected double field_5449; // z
    protected boolean field_5446; // looping
    protected int field_5451; // delay
    protected class_1113.class_1114 field_5440 = class_1113.class_1114.field_5478; // attenuation
    protected boolean field_18936; // relative

    protected class_1102(class_3414 sound, class_3419 source, class_5819 random) {
        this.sound = sound;
        this.source = source;
        this.random = random;
    }

    @Override
    public String toString() {
        return sound.method_14833() + " (volume " + field_5442 + (field_5446 ? ", looping" : "") + ")";
    }
}
