// Stand-in for Minecraft's MobEffect (intermediary class_1291): only what Dreamshift calls.
package net.minecraft;

public class class_1291 {
    private final String name;

    // Host-side: MobEffects declares its entries through this.
    public class_1291(String name) {
        this.name = name;
    }

    @Override public String toString() { return "MobEffect[" + name + "]"; }
}
