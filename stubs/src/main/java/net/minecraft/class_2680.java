// Stand-in for Minecraft's BlockState (intermediary class_2680): only what Dreamshift calls.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

// A block and its property values. States are interned by their block, so equal states are the same object.
public class class_2680 {
    private final class_2248 block;
    private final Map<class_2769<?>, Comparable<?>> values;

    class_2680(class_2248 block, Map<class_2769<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Map.copyOf(values);
    }

    public class_2248 method_26204() { return block; } // getBlock

    public boolean method_27852(class_2248 other) { return block == other; } // is(Block)

    public boolean method_26164(class_6862<class_2248> tag) { return block.isInTag(tag); } // is(TagKey)

    public boolean method_28498(class_2769<?> property) { return values.containsKey(property); } // hasProperty

    public java.util.Collection<class_2769<?>> method_28501() { return values.keySet(); } // getProperties

    public <T extends Comparable<T>> T method_11654(class_2769<T> property) { // getValue
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return property.method_11902().cast(value);
    }

    public <T extends Comparable<T>, V extends T> class_2680 method_11657(class_2769<T> property, V value) { // setValue
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        if (!property.method_11898().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
        Map<class_2769<?>, Comparable<?>> changed = new HashMap<>(values);
        changed.put(property, value);
        return block.stateFor(changed);
    }

    public boolean method_26215() { return block.properties.isAir; } // isAir

    public boolean method_45474() { return block.properties.replaceable; } // canBeReplaced

    public boolean method_31709() { return block.hasBlockEntity(); } // hasBlockEntity

    public class_3610 method_26227() { return block.method_9545(this); } // getFluidState

    public class_2498 method_26231() { return block.properties.soundType; } // getSoundType

    public class_2464 method_26217() { return block.method_9604(this); } // getRenderShape

    public float method_26214(class_1922 level, class_2338 pos) { return block.properties.destroyTime; } // getDestroySpeed

    public boolean method_26184(class_4538 level, class_2338 pos) { return block.method_9558(this, level, pos); } // canSurvive

    public class_265 method_26220(class_1922 level, class_2338 pos) { // getCollisionShape
        return block.method_9549(this, level, pos, class_3726.method_16194());
    }

    public boolean method_26234(class_1922 level, class_2338 pos) { // isCollisionShapeFullBlock
        return class_4970.isFullBlock(method_26220(level, pos));
    }

    // isRedstoneConductor: a full, occluding collision box conducts.
    public boolean method_26212(class_1922 level, class_2338 pos) {
        return block.properties.canOcclude && method_26234(level, pos);
    }

    // isFaceSturdy: the stand-in's shapes are single boxes, so a face is sturdy when the box covers it.
    public boolean method_26206(class_1922 level, class_2338 pos, class_2350 face) {
        return class_4970.coversFace(method_26220(level, pos), face);
    }

    /**
     * These seeds differ from the game's Mth.getSeed, so anything randomised per position will not
     * match it.
     */
    public long method_26190(class_2338 pos) { // getSeed: a stable per-position hash (SplitMix64 finaliser)
        long h = pos.method_10263() * 0x9E3779B97F4A7C15L + pos.method_10264() * 0xC2B2AE3D27D4EB4FL + pos.method_10260();
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        return h ^ (h >>> 31);
    }

    @Override public String toString() {
        // Prints values as {a=b, c=d}; the game writes [a=b,c=d], so text made by one will not
        // parse as the other.
        return block + (values.isEmpty() ? "" : values.toString());
    }
}
