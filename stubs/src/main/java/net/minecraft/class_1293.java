// Stand-in for Minecraft's MobEffectInstance (intermediary class_1293): only what Dreamshift calls.
package net.minecraft;

public class class_1293 {
    private final class_1291 effect;
    private int duration;
    private final int amplifier;

    public class_1293(class_1291 effect, int duration, int amplifier) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    // Host-side: read by LivingEntity, which counts the duration down each tick.
    public class_1291 effect() { return effect; }
    public int duration() { return duration; }
    public int amplifier() { return amplifier; }

    /** Counts one tick down; false once the effect has run out. */
    public boolean tick() { return --duration > 0; }
}
