// Stand-in for Minecraft's SoundInstance (intermediary class_1113): only what Dreamshift calls.
package net.minecraft;

import java.util.concurrent.ThreadLocalRandom;

public interface class_1113 {
    /** createUnseededRandom */
    static class_5819 method_43221() {
        return class_5819.method_43049(ThreadLocalRandom.current().nextLong());
    }

    /** SoundInstance.Attenuation */
    enum class_1114 {
        field_5476, // NONE
        field_5478  // LINEAR
    }
}
