// Stand-in for Minecraft's EntityStorage (intermediary class_5565): entity chunks saved through an IO worker.
package net.minecraft;

public class class_5565 implements class_5571<class_1297> {
    private final class_4698 worker;

    public class_5565(class_4698 worker) {
        this.worker = worker;
    }

    @Override public void method_31758(boolean sync) {
        // Minecraft joins whatever sync is, passing it as flush.
        if (sync) worker.method_23698(true).join();
    }
}
