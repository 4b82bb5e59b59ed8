// Stand-in for Minecraft's AttributeSupplier (intermediary class_5132): only what Dreamshift calls.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_5132 {
    private final Map<class_1320, Double> baseValues;

    private class_5132(Map<class_1320, Double> baseValues) {
        this.baseValues = baseValues;
    }

    // Host-side: a living entity's attribute map starts from these.
    public Map<class_1320, class_1324> createInstances() {
        Map<class_1320, class_1324> instances = new LinkedHashMap<>();
        baseValues.forEach((attribute, value) -> instances.put(attribute, new class_1324(attribute, value)));
        return instances;
    }

    public static class class_5133 {
        private final Map<class_1320, Double> baseValues = new LinkedHashMap<>();

        /** add(attribute, base) */
        public class_5133 method_26868(class_1320 attribute, double value) {
            baseValues.put(attribute, value);
            return this;
        }

        // Host-side: add(attribute) at the attribute's default.
        public class_5133 add(class_1320 attribute) {
            return method_26868(attribute, attribute.defaultValue());
        }

        /** build */
        public class_5132 method_26866() {
            return new class_5132(new LinkedHashMap<>(baseValues));
        }
    }
}
