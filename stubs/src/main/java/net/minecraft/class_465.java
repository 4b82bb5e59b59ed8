// Stand-in for Minecraft's AbstractContainerScreen (intermediary class_465): the screen of an open menu; draws nothing.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_465<T extends class_1703> extends class_437 {
    protected final T field_2797; // menu

    public class_465(T menu, class_2561 title) {
        super(title);
        this.field_2797 = menu;
    }

    // Host-side: the stacks of the opened container (not the player's own slots), by menu slot, as the host prints them.
    public String contents() {
        List<String> stacks = new ArrayList<>();
        for (int i = 0; i < field_2797.field_7761.size(); i++) {
            class_1735 slot = field_2797.field_7761.get(i);
            class_1799 stack = slot.field_7871.method_5438(slot.slot);
            if (!(slot.field_7871 instanceof class_1661) && !stack.method_7960()) stacks.add(i + ": " + stack);
        }
        return stacks.isEmpty() ? "(empty)" : String.join(", ", stacks);
    }
}
