// Stand-in for Minecraft's ChunkStorage (intermediary class_3977): chunk saving through an IO worker.
package net.minecraft;

public class class_3977 {
    private final class_4698 worker;

    public class_3977(class_4698 worker) {
        this.worker = worker;
    }

    /** flushWorker: waits for every queued chunk write. */
    public void method_23697() { worker.method_23698(true).join(); }

    /** chunkScanner: the worker, which is what scans stored chunks. */
    public class_4698 method_39800() { return worker; }
}
