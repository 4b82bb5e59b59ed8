// Stand-in for Minecraft's IOWorker (intermediary class_4698): the write queue in front of region storage.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class class_4698 {
    private final class_2867 storage;
    // The stand-in keeps chunk data in memory, so nothing is ever queued here.
    private final Map<class_1923, Object> pendingWrites = new LinkedHashMap<>();

    public class_4698(class_2867 storage) {
        this.storage = storage;
    }

    /** synchronize: completes once every pending write is done. */
    public CompletableFuture<Void> method_23698(boolean flush) {
        // Here flush is ignored; Minecraft then flushes storage.
        pendingWrites.clear();
        return CompletableFuture.completedFuture(null);
    }
}
