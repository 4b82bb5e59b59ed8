// Stand-in for Minecraft's TextureManager (intermediary class_1060): textures registered by id; nothing is uploaded.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class class_1060 {
    private final Map<class_2960, class_1044> textures = new HashMap<>();
    private final class_5912 resources;

    public class_1060(class_5912 resources) {
        this.resources = resources;
    }

    /** register: replaces (and closes) a texture already under that id. */
    public void method_4616(class_2960 id, class_1044 texture) {
        class_1044 previous = textures.put(id, texture);
        if (previous != null && previous != texture) {
            previous.close();
        }
    }

    /**
     * getTexture (the main menu theme mixin's target, under that name): an unregistered id is loaded from the client's
     * assets (a blank 16x16 image when missing) and kept.
     */
    public class_1044 getTexture(class_2960 id) {
        return textures.computeIfAbsent(id, key -> {
            try (InputStream stream = resources.open(key)) {
                return new class_1043(class_1011.method_4309(stream));
            } catch (IOException missing) {
                // Minecraft gives its magenta-and-black missing texture here instead.
                return new class_1043(new class_1011(16, 16, false));
            }
        });
    }

    /** getTexture under its intermediary name. */
    public class_1044 method_4619(class_2960 id) { return getTexture(id); }

    /** Host-side: whether a texture is registered under that id. */
    public boolean isRegistered(class_2960 id) { return textures.containsKey(id); }

    /** release */
    public void method_4615(class_2960 id) {
        class_1044 texture = textures.remove(id);
        if (texture != null) {
            texture.close();
        }
    }
}
