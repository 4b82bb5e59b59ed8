// Stand-in for Architectury API's RenderTypeRegistry: the render layer chosen for each block.
package dev.architectury.registry.client.rendering;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.class_1921;
import net.minecraft.class_2248;

public final class RenderTypeRegistry {
    private static final Map<class_2248, class_1921> BLOCK_TYPES = new HashMap<>();

    private RenderTypeRegistry() {
    }

    public static void register(class_1921 type, class_2248... blocks) {
        for (class_2248 block : blocks) BLOCK_TYPES.put(block, type);
    }

    // Host-side: the render type registered for a block, or null for the default.
    public static class_1921 renderTypeFor(class_2248 block) { return BLOCK_TYPES.get(block); }
}
