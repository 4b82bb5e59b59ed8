// Stand-in for Cloth Config's ConfigHolder: the live config object, saved and loaded through its serializer.
package me.shedaniel.autoconfig;

import java.util.ArrayList;
import java.util.List;
import me.shedaniel.autoconfig.event.ConfigSerializeEvent;
import me.shedaniel.autoconfig.serializer.ConfigSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigHolder<T extends ConfigData> {
    private static final Logger LOGGER = LoggerFactory.getLogger("AutoConfig");
    private final Class<T> configClass;
    private final ConfigSerializer<T> serializer;
    private final List<ConfigSerializeEvent.Save<T>> saveListeners = new ArrayList<>();
    private final List<ConfigSerializeEvent.Load<T>> loadListeners = new ArrayList<>();
    private T config;

    ConfigHolder(Class<T> configClass, ConfigSerializer<T> serializer) {
        this.configClass = configClass;
        this.serializer = serializer;
    }

    public Class<T> getConfigClass() { return configClass; }

    public T getConfig() { return config; }

    // Listener results are not acted on: Dreamshift's listeners only pass.
    public void save() {
        try {
            serializer.serialize(config);
        } catch (ConfigSerializer.SerializationException e) {
            LOGGER.error("Failed to save config '{}'", configClass.getName(), e);
            return;
        }
        saveListeners.forEach(listener -> listener.onSave(this, config));
    }

    // False when the file could not be read or validated; the previous values then stay (defaults if none).
    public boolean load() {
        try {
            T loaded = serializer.deserialize();
            loaded.validatePostLoad();
            config = loaded;
        } catch (ConfigSerializer.SerializationException | ConfigData.ValidationException e) {
            LOGGER.error("Failed to load config '{}', using {} values", configClass.getName(),
                    config == null ? "default" : "previous", e);
            // A failed reload keeps the previous values in this stub; Cloth Config's holder falls
            // back to the defaults instead.
            if (config == null) config = serializer.createDefault();
            return false;
        }
        loadListeners.forEach(listener -> listener.onLoad(this, config));
        return true;
    }

    public void registerSaveListener(ConfigSerializeEvent.Save<T> listener) { saveListeners.add(listener); }

    public void registerLoadListener(ConfigSerializeEvent.Load<T> listener) { loadListeners.add(listener); }
}
