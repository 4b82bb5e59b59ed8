// Stand-in for Minecraft's PostPass (intermediary class_283): one pass of a post chain and its effect.
package net.minecraft;

public class class_283 {
    private final class_280 effect;

    public class_283(class_280 effect) {
        this.effect = effect;
    }

    /** getEffect */
    public class_280 method_1295() { return effect; }
}
