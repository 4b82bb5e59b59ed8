/*
 * Registers the single standalone item, UNWRITTEN_INDEX, on its own deferred item register under
 * "dreamshift". init submits it, and UNWRITTEN_INDEX.get() can only be used after that.
 */
package dev.dorrario.dreamshift.registry;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;
import dev.dorrario.dreamshift.item.UnwrittenIndexItem;

import net.minecraft.class_1792;
import net.minecraft.class_7924;

public final class ModItems {
    private static final DeferredRegister<class_1792> ITEMS =
            DeferredRegister.create("dreamshift", class_7924.field_41197);

    /**
     * The settings get method_7889(1) applied before they are handed to the UnwrittenIndexItem
     * constructor.
     */
    public static final RegistrySupplier<class_1792> UNWRITTEN_INDEX =
            ITEMS.register("unwritten_index", () -> new UnwrittenIndexItem(new class_1792.class_1793().method_7889(1)));

    private ModItems() {
    }

    public static void init() {
        ITEMS.register();
    }
}
