// Stand-in for Architectury API's DeferredRegister: queues entries and adds them to the registry on register().
package dev.architectury.registry.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.class_2370;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_7923;

public final class DeferredRegister<T> {
    private final String modId;
    private final class_5321<class_2378<T>> registryKey;
    private final Map<RegistrySupplier<? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean registered;

    private DeferredRegister(String modId, class_5321<class_2378<T>> registryKey) {
        this.modId = modId;
        this.registryKey = registryKey;
    }

    public static <T> DeferredRegister<T> create(String modId, class_5321<class_2378<T>> registryKey) {
        return new DeferredRegister<>(modId, registryKey);
    }

    public <R extends T> RegistrySupplier<R> register(String name, Supplier<? extends R> supplier) {
        return register(new class_2960(modId, name), supplier);
    }

    public <R extends T> RegistrySupplier<R> register(class_2960 id, Supplier<? extends R> supplier) {
        RegistrySupplier<R> entry = new RegistrySupplier<>(id);
        entries.put(entry, supplier);
        if (registered) add(entry, supplier);
        return entry;
    }

    // Builds every queued entry in order and adds it to the registry.
    public void register() {
        // A second call does nothing here, whereas Architectury's DeferredRegister throws an
        // IllegalStateException.
        if (registered) return;
        registered = true;
        entries.forEach(this::add);
    }

    @SuppressWarnings("unchecked")
    private <R extends T> void add(RegistrySupplier<R> entry, Supplier<? extends T> supplier) {
        class_2370<T> registry = class_7923.registryFor(registryKey);
        R value = (R) supplier.get();
        registry.register(entry.getId(), value);
        entry.set(value);
    }
}
