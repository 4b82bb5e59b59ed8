// Stand-in for Minecraft's DamageTypes (intermediary class_8111): only what Dreamshift calls.
package net.minecraft;

public class class_8111 {
    public static final class_5321<class_8110> field_42340 = key("in_wall");
    public static final class_5321<class_8110> field_42347 = key("fell_out_of_world");
    // Host-side: the types of the sources the stand-in entities deal.
    public static final class_5321<class_8110> FALL = key("fall");
    public static final class_5321<class_8110> GENERIC = key("generic");
    public static final class_5321<class_8110> MOB_ATTACK = key("mob_attack");
    public static final class_5321<class_8110> PLAYER_ATTACK = key("player_attack");
    public static final class_5321<class_8110> LIGHTNING_BOLT = key("lightning_bolt");
    public static final class_5321<class_8110> FALLING_ANVIL = key("falling_anvil");

    private static class_5321<class_8110> key(String path) {
        return class_5321.method_29179(class_7924.field_42534, new class_2960("minecraft", path));
    }
}
