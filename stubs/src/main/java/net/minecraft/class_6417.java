// Stand-in for Minecraft's MacosUtil (intermediary class_6417): only what Dreamshift calls; there is no macOS dock to set.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;

public class class_6417 {
    /** loadIcon: the icon is read (so a missing or unreadable one still fails) and then dropped. */
    public static void method_41718(class_7367<InputStream> icon) throws IOException {
        try (InputStream stream = icon.get()) {
            stream.readAllBytes();
        }
    }
}
