// Stand-in for Minecraft's Mth (intermediary class_3532): only what Dreamshift calls.
package net.minecraft;

public class class_3532 {
    /** clamp(int) */
    public static int method_15340(int v, int min, int max) { return Math.min(Math.max(v, min), max); }

    /** clamp(float) */
    public static float method_15363(float v, float min, float max) { return v < min ? min : Math.min(v, max); }

    /** clamp(double) */
    public static double method_15350(double v, double min, double max) { return v < min ? min : Math.min(v, max); }

    /** atan2(y, x) */
    public static double method_15349(double y, double x) { return Math.atan2(y, x); }

    /** floor(double) */
    public static int method_15357(double v) { return (int) Math.floor(v); }

    /** floor(float) */
    public static int method_15375(float v) { return (int) Math.floor(v); }

    /** sin */
    public static float method_15374(float v) { return (float) Math.sin(v); }

    /** square */
    public static double method_33723(double v) { return v * v; }

    /** lerp(delta, start, end) */
    public static float method_16439(float delta, float start, float end) { return start + delta * (end - start); }

    /** rotLerp: lerp of angles in degrees along the shorter way round. */
    public static float method_17821(float delta, float start, float end) { return start + delta * method_15393(end - start); }

    /** wrapDegrees: into [-180, 180). */
    public static float method_15393(float degrees) {
        float w = degrees % 360.0F;
        if (w >= 180.0F) w -= 360.0F;
        if (w < -180.0F) w += 360.0F;
        return w;
    }

    /** approachDegrees: current turned towards target by at most maxStep degrees. */
    public static float method_15388(float current, float target, float maxStep) {
        float diff = method_15393(target - current);
        return current + method_15363(diff, -maxStep, maxStep);
    }

    /** randomBetweenInclusive */
    public static int method_15395(class_5819 random, int min, int max) { return min + random.method_43048(max - min + 1); }
}
