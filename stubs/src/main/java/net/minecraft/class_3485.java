// Stand-in for Minecraft's StructureTemplateManager (intermediary class_3485): structure templates by id, from the
// world's generated folder or the data packs' structures folders.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class class_3485 {
    private static final Logger LOGGER = LoggerFactory.getLogger("StructureTemplateManager");
    private final class_3300 resources;
    private final Path generatedDir;
    private final Map<class_2960, Optional<class_3499>> cache = new HashMap<>();

    // host-side
    public class_3485(class_3300 resources, Path generatedDir) {
        this.resources = resources;
        this.generatedDir = generatedDir;
    }

    /** get: empty when no template file has that id (or it cannot be read). */
    public Optional<class_3499> method_15094(class_2960 id) {
        return cache.computeIfAbsent(id, this::load);
    }

    private Optional<class_3499> load(class_2960 id) {
        String path = "structures/" + id.method_12832() + ".nbt";
        Path generated = generatedDir.resolve(id.method_12836()).resolve(path);
        try {
            if (Files.isRegularFile(generated)) return Optional.of(class_3499.load(class_2507.method_30613(generated.toFile())));
            Optional<class_3298> resource = resources.method_14486(new class_2960(id.method_12836(), path));
            if (resource.isEmpty()) return Optional.empty();
            try (InputStream in = resource.get().method_14482()) {
                return Optional.of(class_3499.load(class_2507.method_10629(in)));
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Couldn't load structure {}", id, e);
            return Optional.empty();
        }
    }
}
