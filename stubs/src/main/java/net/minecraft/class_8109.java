// Stand-in for Minecraft's DamageSources (intermediary class_8109): only what Dreamshift calls.
package net.minecraft;

public class class_8109 {
    // One shared set: the stand-in's damage types need no per-level registry.
    public static final class_8109 INSTANCE = new class_8109();

    private class_8109() {
    }

    /** lightningBolt */
    public class_1282 method_48809() { return new class_1282(class_8111.LIGHTNING_BOLT, null); }

    /** mobAttack */
    public class_1282 method_48812(class_1309 mob) { return new class_1282(class_8111.MOB_ATTACK, mob); }

    /** generic */
    public class_1282 method_48830() { return new class_1282(class_8111.GENERIC, null); }

    // Host-side: the sources the stand-in's own physics deals.
    public class_1282 fall() { return new class_1282(class_8111.FALL, null); }
    public class_1282 fellOutOfWorld() { return new class_1282(class_8111.field_42347, null); }
    public class_1282 playerAttack(class_1657 player) { return new class_1282(class_8111.PLAYER_ATTACK, player); }
    public class_1282 fallingBlock() { return new class_1282(class_8111.FALLING_ANVIL, null); }
}
