// Stand-in for Minecraft's SynchedEntityData (intermediary class_2945): only what Dreamshift calls.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_2945 {
    // Per entity class, the highest slot id handed out; a subclass continues after its superclass.
    private static final Map<Class<?>, Integer> LAST_IDS = new HashMap<>();
    private final class_1297 entity;
    private final Map<Integer, Object> values = new HashMap<>();

    public class_2945(class_1297 entity) {
        this.entity = entity;
    }

    /** defineId */
    public static synchronized <T> class_2940<T> method_12791(Class<? extends class_1297> owner, class_2941<T> serializer) {
        int last = -1;
        for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
            if (LAST_IDS.containsKey(c)) {
                last = LAST_IDS.get(c);
                break;
            }
        }
        // Ids have no cap here, while Minecraft throws once one would pass 254.
        LAST_IDS.put(owner, last + 1);
        return new class_2940<>(last + 1, serializer);
    }

    /** define: the slot's starting value. */
    public <T> void method_12784(class_2940<T> key, T value) {
        if (values.containsKey(key.id())) {
            throw new IllegalArgumentException("Duplicate entity data id " + key.id() + " for " + entity.getClass().getSimpleName());
        }
        values.put(key.id(), value);
    }

    /** get */
    @SuppressWarnings("unchecked")
    public <T> T method_12789(class_2940<T> key) {
        if (!values.containsKey(key.id())) {
            throw new IllegalArgumentException("Entity data id " + key.id() + " not defined for " + entity.getClass().getSimpleName());
        }
        return (T) values.get(key.id());
    }

    /** set: a changed value tells the entity, as a sync would. */
    public <T> void method_12778(class_2940<T> key, T value) {
        Object old = method_12789(key);
        if (!java.util.Objects.equals(old, value)) {
            values.put(key.id(), value);
            entity.method_5674(key);
        }
    }
}
