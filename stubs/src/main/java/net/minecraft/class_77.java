// Stand-in for Minecraft's LootItem pool entry (intermediary class_77): only what Dreamshift calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

// An entry that makes one stack of its item, passed through its functions.
public class class_77 {
    private final class_1792 item;
    private final List<class_3670> functions = new ArrayList<>();

    private class_77(class_1792 item) { this.item = item; }

    public static class_77 method_411(class_1792 item) { return new class_77(item); } // lootTableItem

    public class_77 method_438(class_3670 function) { functions.add(function); return this; } // apply

    public class_1792 item() { return item; } // host-side accessors

    public List<class_3670> functions() { return List.copyOf(functions); }
}
