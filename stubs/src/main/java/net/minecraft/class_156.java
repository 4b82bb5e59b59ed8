// Stand-in for Minecraft's Util (intermediary class_156): only what Dreamshift calls.
package net.minecraft;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;

public class class_156 {
    /** getMillis: a monotonic clock in milliseconds. */
    public static long method_658() { return System.nanoTime() / 1_000_000L; }

    /** getPlatform */
    public static class_158 method_668() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac") ? class_158.field_1137 : class_158.OTHER;
    }

    /** backgroundExecutor */
    public static ExecutorService method_18349() { return ForkJoinPool.commonPool(); }

    /** Util.OS */
    public enum class_158 {
        field_1137, // OSX
        OTHER       // host-side: every platform Dreamshift does not single out
    }
}
