// Stand-in for Cloth Config's ConfigSerializeEvent: listeners told after a config is saved or loaded.
package me.shedaniel.autoconfig.event;

import me.shedaniel.autoconfig.ConfigData;
import me.shedaniel.autoconfig.ConfigHolder;
import net.minecraft.class_1269;

public final class ConfigSerializeEvent {
    private ConfigSerializeEvent() {
    }

    @FunctionalInterface
    public interface Save<T extends ConfigData> {
        class_1269 onSave(ConfigHolder<T> holder, T config);
    }

    @FunctionalInterface
    public interface Load<T extends ConfigData> {
        class_1269 onLoad(ConfigHolder<T> holder, T config);
    }
}
