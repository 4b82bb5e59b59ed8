// Stand-in for Minecraft's EntityRendererProvider (intermediary class_5617): creates an entity renderer from the context.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public interface class_5617<T extends class_1297> {
    class_897<T> create(class_5618 context);

    /** EntityRendererProvider.Context */
    class class_5618 {
        // The model layers known to the game; the vanilla player layers are built in, mods add theirs.
        private static final Map<class_5601, Supplier<class_5607>> LAYERS = new ConcurrentHashMap<>(Map.of(
                class_5602.field_27577, () -> class_5607.method_32110(class_591.method_32028(class_5605.field_27715, false), 64, 64),
                class_5602.field_27581, () -> class_5607.method_32110(class_591.method_32028(class_5605.field_27715, true), 64, 64)));
        private final class_759 itemInHandRenderer;

        public class_5618(class_759 itemInHandRenderer) {
            this.itemInHandRenderer = itemInHandRenderer;
        }

        /** Host-side: adds a model layer (what Fabric's EntityModelLayerRegistry does). */
        public static void addLayer(class_5601 location, Supplier<class_5607> definition) {
            LAYERS.put(location, definition);
        }

        /** bakeLayer */
        public class_630 method_32167(class_5601 location) {
            Supplier<class_5607> definition = LAYERS.get(location);
            if (definition == null) {
                throw new IllegalArgumentException("No model for layer " + location);
            }
            // The definition is built anew on each bake; Minecraft builds definitions once per
            // resource reload.
            return definition.get().bakeRoot();
        }

        /** getItemInHandRenderer */
        public class_759 method_43338() {
            return itemInHandRenderer;
        }
    }
}
