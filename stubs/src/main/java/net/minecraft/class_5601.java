// Stand-in for Minecraft's ModelLayerLocation (intermediary class_5601): names one model layer.
package net.minecraft;

public class class_5601 {
    private final class_2960 model;
    private final String layer;

    public class_5601(class_2960 model, String layer) {
        this.model = model;
        this.layer = layer;
    }

    @Override public boolean equals(Object o) {
        return o instanceof class_5601 other && model.equals(other.model) && layer.equals(other.layer);
    }

    @Override public int hashCode() { return 31 * model.hashCode() + layer.hashCode(); }

    @Override public String toString() { return model + "#" + layer; }
}
