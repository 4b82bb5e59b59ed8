// Stand-in for Minecraft's ParticleTypes (intermediary class_2398): the particle kinds Dreamshift sends.
package net.minecraft;

public class class_2398 {
    public static final class_2400 field_11251 = new class_2400();
    public static final class_2400 field_23190 = new class_2400();
    public static final class_2400 field_11232 = new class_2400();
}
