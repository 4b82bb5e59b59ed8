// Stand-in for Minecraft's LecternMenu (intermediary class_3916): only what Dreamshift calls.
package net.minecraft;

// A lectern's menu: the one slot holding its book.
public class class_3916 extends class_1703 {
    public class_3916(int containerId, class_1263 lectern) {
        super(containerId);
        method_7621(new class_1735(lectern, 0));
    }
}
