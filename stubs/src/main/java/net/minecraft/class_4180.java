// Stand-in for Minecraft's SectionStorage (intermediary class_4180): section data (such as POI) saved through an IO worker.
package net.minecraft;

public class class_4180<R> {
    private final class_4698 worker;

    public class_4180(class_4698 worker) {
        this.worker = worker;
    }
}
