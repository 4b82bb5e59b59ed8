// Stand-in for Minecraft's InteractionResultHolder (intermediary class_1271): only what Dreamshift calls.
package net.minecraft;

public class class_1271<T> {
    private final class_1269 result;
    private final T object;

    public class_1271(class_1269 result, T object) {
        this.result = result;
        this.object = object;
    }

    /** success */
    public static <T> class_1271<T> method_22427(T object) { return new class_1271<>(class_1269.field_5812, object); }

    /** pass */
    public static <T> class_1271<T> method_22431(T object) { return new class_1271<>(class_1269.field_5811, object); }

    /** sidedSuccess */
    public static <T> class_1271<T> method_29237(T object, boolean clientSide) {
        return new class_1271<>(class_1269.method_29236(clientSide), object);
    }

    // Host-side: what the caller of Item.use reads back.
    public class_1269 result() { return result; }
    public T object() { return object; }
}
