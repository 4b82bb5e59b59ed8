// Stand-in for Minecraft's AbstractTickableSoundInstance (intermediary class_1101): a sound the sound manager ticks while it plays.
package net.minecraft;

public abstract class class_1101 extends class_1102 {
    private boolean stopped;

    protected class_1101(class_3414 sound, class_3419 source, class_5819 random) {
        super(sound, source, random);
    }

    /** isStopped */
    public boolean method_4793() { return stopped; }

    /** stop: a subclass ends itself; the sound manager drops it on its next tick. */
    protected final void method_24134() {
        stopped = true;
        field_5446 = false;
    }

    /** tick */
    public abstract void method_16896();
}
