// Stand-in for Minecraft's MobEffects (intermediary class_1294): only what Dreamshift calls.
package net.minecraft;

public class class_1294 {
    public static final class_1291 field_5916 = new class_1291("nausea"); // CONFUSION
}
