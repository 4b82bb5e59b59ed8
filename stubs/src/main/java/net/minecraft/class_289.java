// Stand-in for Minecraft's Tesselator (intermediary class_289): the shared buffer builder.
package net.minecraft;

public class class_289 {
    private static final class_289 INSTANCE = new class_289();
    private final class_287 builder = new class_287();

    /** getInstance */
    public static class_289 method_1348() { return INSTANCE; }

    /** getBuilder */
    public class_287 method_1349() { return builder; }
}
