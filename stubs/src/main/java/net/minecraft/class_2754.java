// Stand-in for Minecraft's EnumProperty (intermediary class_2754): only what Dreamshift calls.
package net.minecraft;

import java.util.Arrays;
import java.util.List;

public class class_2754<T extends Enum<T>> extends class_2769<T> {
    protected class_2754(String name, Class<T> valueClass, List<T> values) {
        super(name, valueClass, values);
    }

    public static <T extends Enum<T>> class_2754<T> method_11850(String name, Class<T> valueClass) { // create
        return new class_2754<>(name, valueClass, Arrays.asList(valueClass.getEnumConstants()));
    }
}
