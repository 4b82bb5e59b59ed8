// Stand-in for Architectury API's ReloadListenerRegistry: keeps the reload listeners per pack type for the host to run.
package dev.architectury.registry;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.class_2960;
import net.minecraft.class_3264;
import net.minecraft.class_3302;

public final class ReloadListenerRegistry {
    private static final Map<class_3264, List<class_3302>> LISTENERS = new EnumMap<>(class_3264.class);

    private ReloadListenerRegistry() {
    }

    public static void register(class_3264 type, class_3302 listener, class_2960 id) {
        // The id is dropped here; Architectury passes it on.
        LISTENERS.computeIfAbsent(type, t -> new ArrayList<>()).add(listener);
    }

    // Host-side: the listeners registered for a pack type, in registration order.
    public static List<class_3302> listeners(class_3264 type) {
        return List.copyOf(LISTENERS.getOrDefault(type, List.of()));
    }
}
