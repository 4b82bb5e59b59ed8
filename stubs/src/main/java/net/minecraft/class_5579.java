// Stand-in for Minecraft's PersistentEntitySectionManager (intermediary class_5579): the level's entity sections and their storage.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class class_5579<T> {
    private final class_5571<T> permanentStorage;
    // Entity chunks loaded from storage and not yet added; the stand-in loads none.
    private final Queue<Object> loadingInbox = new ConcurrentLinkedQueue<>();

    public class_5579(class_5571<T> permanentStorage) {
        this.permanentStorage = permanentStorage;
    }

    /** autoSave: hands the sections to storage without waiting. */
    public void method_31836() { permanentStorage.method_31758(false); }
}
