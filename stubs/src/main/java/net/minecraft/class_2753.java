// Stand-in for Minecraft's DirectionProperty (intermediary class_2753): only what Dreamshift calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_2753 extends class_2754<class_2350> {
    protected class_2753(String name, List<class_2350> values) {
        super(name, class_2350.class, values);
    }

    public static class_2753 method_11844(String name, Iterable<class_2350> values) { // create
        List<class_2350> list = new ArrayList<>();
        values.forEach(list::add);
        return new class_2753(name, list);
    }
}
