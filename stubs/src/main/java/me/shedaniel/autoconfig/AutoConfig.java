// Stand-in for Cloth Config's AutoConfig: registers config classes and hands out their holders and screens.
package me.shedaniel.autoconfig;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import me.shedaniel.autoconfig.annotation.Config;
import me.shedaniel.autoconfig.serializer.ConfigSerializer;
import net.minecraft.class_2561;
import net.minecraft.class_437;

public final class AutoConfig {
    private static final Map<Class<?>, ConfigHolder<?>> HOLDERS = new HashMap<>();

    private AutoConfig() {
    }

    // Reads the file (defaults when missing) and writes it back, so a first start leaves a full file.
    public static <T extends ConfigData> ConfigHolder<T> register(Class<T> configClass, ConfigSerializer.Factory<T> factory) {
        if (HOLDERS.containsKey(configClass)) throw new IllegalStateException("Config " + configClass + " already registered");
        Config definition = configClass.getAnnotation(Config.class);
        if (definition == null) throw new IllegalArgumentException(configClass + " is not annotated with @Config");
        ConfigHolder<T> holder = new ConfigHolder<>(configClass, factory.create(definition, configClass));
        HOLDERS.put(configClass, holder);
        if (holder.load()) holder.save();
        return holder;
    }

    @SuppressWarnings("unchecked")
    public static <T extends ConfigData> ConfigHolder<T> getConfigHolder(Class<T> configClass) {
        ConfigHolder<T> holder = (ConfigHolder<T>) HOLDERS.get(configClass);
        if (holder == null) throw new IllegalStateException("Config " + configClass + " has not been registered");
        return holder;
    }

    public static <T extends ConfigData> Supplier<class_437> getConfigScreen(Class<T> configClass, class_437 parent) {
        ConfigHolder<T> holder = getConfigHolder(configClass);
        return () -> new ConfigScreen(holder, parent);
    }

    /**
     * The config screen (Cloth Config's option list is drawing, left out). Closing returns to the
     * parent; host-side save() keeps values edited on the holder's config, as its Save button does.
     */
    public static final class ConfigScreen extends class_437 {
        private final ConfigHolder<?> holder;
        private final class_437 parent;

        private ConfigScreen(ConfigHolder<?> holder, class_437 parent) {
            super(class_2561.method_43471("text.autoconfig." + holder.getConfigClass().getAnnotation(Config.class).name() + ".title"));
            this.holder = holder;
            this.parent = parent;
        }

        public void save() { holder.save(); }

        @Override
        public void method_25419() { field_22787.method_1507(parent); }
    }
}
