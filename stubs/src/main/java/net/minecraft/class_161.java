// Stand-in for Minecraft's Advancement (intermediary class_161): only what Dreamshift calls.
package net.minecraft;

import java.util.Set;

// An advancement loaded from a data pack: its id and the names of its criteria.
public class class_161 {
    private final class_2960 id;
    private final Set<String> criteria;

    public class_161(class_2960 id, Set<String> criteria) {
        this.id = id;
        this.criteria = Set.copyOf(criteria);
    }

    public Set<String> criteria() { return criteria; } // host-side

    @Override public String toString() { return "Advancement[" + id + "]"; }
}
