// Stand-in for Minecraft's WorldData (intermediary class_5219): the world's seed and the overworld's level data.
package net.minecraft;

public class class_5219 {
    private final class_5268 overworldData = new class_5268();
    private final long seed;

    // host-side
    public class_5219(long seed) { this.seed = seed; }

    /** overworldData */
    public class_5268 method_27859() { return overworldData; }

    // host-side (worldGenOptions().seed())
    public long seed() { return seed; }
}
