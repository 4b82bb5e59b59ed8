// Stand-in for Minecraft's FlatLevelGeneratorSettings (intermediary class_3232): layers over one biome.
package net.minecraft;

import java.util.List;
import java.util.Optional;

public class class_3232 {
    private final class_6880<class_1959> biome;
    private final List<class_3229> layers;

    public class_3232(Optional<?> structureOverrides, class_6880<class_1959> biome, List<?> lakes) {
        // Structure overrides and lakes are dropped here, unlike Minecraft's settings, which keep
        // them.
        this(biome, List.of());
    }

    private class_3232(class_6880<class_1959> biome, List<class_3229> layers) {
        this.biome = biome;
        this.layers = List.copyOf(layers);
    }

    /** withBiomeAndLayers */
    public class_3232 method_46727(List<class_3229> layers, Optional<?> structureOverrides, class_6880<class_1959> biome) {
        return new class_3232(biome, layers);
    }

    // host-side
    public List<class_3229> layers() { return layers; }

    // host-side
    public class_6880<class_1959> biome() { return biome; }
}
