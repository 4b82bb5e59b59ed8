// Stand-in for Minecraft's DimensionDataStorage (intermediary class_26): a level's saved data, one NBT file per id.
package net.minecraft;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class class_26 {
    private static final Logger LOGGER = LoggerFactory.getLogger("DimensionDataStorage");
    private final File folder;
    private final Map<String, class_18> cache = new LinkedHashMap<>();

    public class_26(File folder) {
        this.folder = folder;
    }

    /** computeIfAbsent: the cached data, else the data loaded from <id>.dat, else a new one (kept and marked for saving). */
    public <T extends class_18> T method_17924(Function<class_2487, T> loader, Supplier<T> factory, String id) {
        @SuppressWarnings("unchecked") T cached = (T) cache.get(id);
        if (cached != null) return cached;
        T data = null;
        File file = new File(folder, id + ".dat");
        if (file.exists()) {
            try {
                data = loader.apply(class_2507.method_30613(file).method_10562("data"));
            } catch (IOException | RuntimeException e) {
                LOGGER.error("Error loading saved data: {}", id, e);
            }
        }
        if (data == null) data = factory.get();
        cache.put(id, data);
        return data;
    }

    /** set */
    public void method_123(String id, class_18 data) { cache.put(id, data); }

    // host-side: writes every dirty entry to <folder>/<id>.dat.
    public void save() {
        cache.forEach((id, data) -> {
            if (!data.isDirty()) return;
            class_2487 root = new class_2487();
            // Only "data" is written; the game also records a DataVersion and upgrades the tag by
            // it on load.
            root.method_10566("data", data.method_75(new class_2487()));
            try {
                class_2507.writeCompressed(root, new File(folder, id + ".dat"));
                data.saved();
            } catch (IOException e) {
                LOGGER.error("Could not save data {}", id, e);
            }
        });
    }
}
