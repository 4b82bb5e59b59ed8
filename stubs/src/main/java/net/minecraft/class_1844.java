// Stand-in for Minecraft's PotionUtils (intermediary class_1844): only what Dreamshift calls.
package net.minecraft;

// A potion stack names its potion in the "Potion" tag by id.
public class class_1844 {
    public static class_1842 method_8063(class_1799 stack) { // getPotion
        class_2487 tag = stack.method_7969();
        return class_1842.method_8048(tag == null ? "" : tag.method_10558("Potion"));
    }

    public static class_1799 method_8061(class_1799 stack, class_1842 potion) { // setPotion
        // The empty potion is written as a tag in this stub, unlike Minecraft, which removes the
        // tag.
        stack.method_7948().method_10582("Potion", "minecraft:" + potion.name());
        return stack;
    }
}
