// Stand-in for Minecraft's SimpleJsonResourceReloadListener (intermediary class_4309): reads every JSON file of a folder.
package net.minecraft;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class class_4309 implements class_3302 {
    private static final Logger LOGGER = LoggerFactory.getLogger("SimpleJsonResourceReloadListener");
    private final Gson gson;
    private final String directory;

    public class_4309(Gson gson, String directory) {
        this.gson = gson;
        this.directory = directory;
    }

    /** apply: gets the parsed files keyed by id, e.g. "ns:<directory>/a/b.json" as "ns:a/b". */
    protected abstract void method_18788(Map<class_2960, JsonElement> prepared, class_3300 resourceManager, class_3695 profiler);

    @Override public void reload(class_3300 resourceManager) {
        Map<class_2960, JsonElement> prepared = new HashMap<>();
        resourceManager.method_14488(directory, id -> id.method_12832().endsWith(".json")).forEach((file, resource) -> {
            String path = file.method_12832();
            class_2960 id = new class_2960(file.method_12836(), path.substring(directory.length() + 1, path.length() - 5));
            try (Reader reader = resource.method_43039()) {
                JsonElement json = gson.fromJson(reader, JsonElement.class);
                // A second file with the same id silently replaces the first here, where the game
                // throws an IllegalStateException for the duplicate.
                if (json != null) prepared.put(id, json);
            } catch (IOException | JsonParseException | IllegalArgumentException e) {
                LOGGER.error("Couldn't parse data file {} from {}", id, file, e);
            }
        });
        method_18788(prepared, resourceManager, class_3695.INACTIVE);
    }
}
