// Stand-in for Minecraft's RandomSource (intermediary class_5819): only what Dreamshift calls.
package net.minecraft;

import java.util.Random;

public interface class_5819 {
    /** create(seed): a java.util.Random behind the interface. */
    static class_5819 method_43049(long seed) {
        Random random = new Random(seed);
        return new class_5819() {
            @Override public void method_43052(long s) { random.setSeed(s); }
            @Override public int method_43048(int bound) { return random.nextInt(bound); }
            @Override public long method_43055() { return random.nextLong(); }
            @Override public boolean method_43056() { return random.nextBoolean(); }
            @Override public float method_43057() { return random.nextFloat(); }
            @Override public double method_43058() { return random.nextDouble(); }
        };
    }

    /** setSeed */
    void method_43052(long seed);

    /** nextInt(bound) */
    int method_43048(int bound);

    /** nextLong */
    long method_43055();

    /** nextBoolean */
    boolean method_43056();

    /** nextFloat */
    float method_43057();

    /** nextDouble */
    double method_43058();
}
