// Stand-in for Minecraft's Music (intermediary class_5195): a music track; only what Dreamshift names.
package net.minecraft;

public class class_5195 {
    final class_3414 event;

    public class_5195(class_3414 event) {
        this.event = event;
    }
}
