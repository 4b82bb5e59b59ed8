// Stand-in for Minecraft's SetNameFunction loot function (intermediary class_3670): only what Dreamshift calls.
package net.minecraft;

// Names the stacks a loot entry makes.
public record class_3670(class_2561 name) {
    public static class_3670 method_35549(class_2561 name) { return new class_3670(name); } // setName
}
