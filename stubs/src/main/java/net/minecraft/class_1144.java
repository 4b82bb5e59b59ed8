// Stand-in for Minecraft's SoundManager (intermediary class_1144): records what plays; there is no audio engine.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_1144 {
    private final List<class_1113> active = new ArrayList<>();
    private final List<class_1113> started = new ArrayList<>();

    /** play: printed to standard output. */
    public void method_4873(class_1113 sound) {
        if (!active.contains(sound)) {
            active.add(sound);
        }
        started.add(sound);
        System.out.println("[sound] " + sound);
    }

    /** stop: printed to standard output when the sound was playing. */
    public void method_4870(class_1113 sound) {
        if (active.remove(sound)) printStopped(sound);
    }

    private static void printStopped(class_1113 sound) {
        System.out.println("[sound] stopped " + (sound instanceof class_1102 instance ? instance.sound.method_14833() : sound));
    }

    /** isActive */
    public boolean method_4877(class_1113 sound) {
        return active.contains(sound);
    }

    /**
     * Host-side, once per client tick: ticks the tickable sounds and drops (and prints) the ones that stopped
     * themselves. Without an audio engine a sound has no length, so one that neither loops nor ticks counts as
     * played by the next tick; it ends rather than stops, so it is dropped without a line.
     */
    public void tick() {
        for (class_1113 sound : List.copyOf(active)) {
            if (sound instanceof class_1101 tickable) {
                if (!tickable.method_4793()) {
                    tickable.method_16896();
                }
                if (tickable.method_4793()) {
                    active.remove(sound);
                    printStopped(sound);
                }
            } else if (!(sound instanceof class_1102 instance && instance.field_5446)) {
                active.remove(sound);
            }
        }
    }

    /** Host-side: every sound started so far, in order, and the ones still playing. */
    public List<class_1113> started() { return List.copyOf(started); }

    public List<class_1113> playing() { return List.copyOf(active); }
}
