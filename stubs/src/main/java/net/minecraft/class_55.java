// Stand-in for Minecraft's LootPool (intermediary class_55): only what Dreamshift calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

// A pool: how many rolls, the conditions that must pass, the entries one roll picks from.
public class class_55 {
    private final class_44 rolls;
    private final List<class_219> conditions;
    private final List<class_77> entries;

    private class_55(class_44 rolls, List<class_219> conditions, List<class_77> entries) {
        this.rolls = rolls;
        this.conditions = List.copyOf(conditions);
        this.entries = List.copyOf(entries);
    }

    public static class_56 method_347() { return new class_56(); } // lootPool

    public class_44 rolls() { return rolls; } // host-side accessors, for whoever rolls the pool

    public List<class_219> conditions() { return conditions; }

    public List<class_77> entries() { return entries; }

    /** LootPool.Builder */
    public static class class_56 {
        private class_44 rolls = class_44.method_32448(1.0F);
        private final List<class_219> conditions = new ArrayList<>();
        private final List<class_77> entries = new ArrayList<>();

        public class_56 method_352(class_44 rolls) { this.rolls = rolls; return this; } // setRolls

        public class_56 method_356(class_219 condition) { conditions.add(condition); return this; } // when

        public class_56 method_351(class_77 entry) { entries.add(entry); return this; } // add

        public class_55 method_355() { return new class_55(rolls, conditions, entries); } // build
    }
}
