// Stand-in for Minecraft's Container (intermediary class_1263): only what Dreamshift calls.
package net.minecraft;

public interface class_1263 {
    int method_5439(); // getContainerSize

    class_1799 method_5438(int slot); // getItem

    void method_5447(int slot, class_1799 stack); // setItem

    void method_5431(); // setChanged

    default void method_5448() { // clearContent
        for (int i = 0; i < method_5439(); i++) method_5447(i, class_1799.field_8037);
    }
}
