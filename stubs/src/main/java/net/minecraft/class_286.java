// Stand-in for Minecraft's BufferUploader (intermediary class_286): there is no GPU, so a finished batch is dropped undrawn.
package net.minecraft;

public class class_286 {
    /** drawWithShader: draws nothing. */
    public static void method_43433(class_287.class_7433 buffer) {
    }
}
