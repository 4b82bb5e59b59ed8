// Stand-in for Minecraft's PlayerAdvancements (intermediary class_2985): only what Dreamshift calls.
package net.minecraft;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class class_2985 {
    private final Map<class_161, Set<String>> awarded = new HashMap<>();

    /** award: records the criterion; false when it was already met. */
    public boolean method_12878(class_161 advancement, String criterion) {
        // Unlike Minecraft, this still records a criterion that the advancement lacks.
        return awarded.computeIfAbsent(advancement, a -> new LinkedHashSet<>()).add(criterion);
    }

}
