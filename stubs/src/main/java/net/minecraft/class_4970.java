// Stand-in for Minecraft's BlockBehaviour (intermediary class_4970): only what Dreamshift calls.
package net.minecraft;

public abstract class class_4970 {
    final class_2251 properties;

    protected class_4970(class_2251 properties) {
        this.properties = properties;
    }

    // getShape: a full cube, none for air.
    public class_265 method_9530(class_2680 state, class_1922 level, class_2338 pos, class_3726 context) {
        return properties.isAir ? class_259.method_1073() : class_259.method_1077();
    }

    // getCollisionShape: the outline shape for blocks with collision.
    public class_265 method_9549(class_2680 state, class_1922 level, class_2338 pos, class_3726 context) {
        return properties.hasCollision ? method_9530(state, level, pos, context) : class_259.method_1073();
    }

    // skipRendering: whether a face against the adjacent state is hidden; a renderer concern, none by default.
    public boolean method_9522(class_2680 state, class_2680 adjacentState, class_2350 direction) {
        return false;
    }

    // use: a right click on the block; blocks without an interaction pass.
    public class_1269 method_9534(class_2680 state, class_1937 level, class_2338 pos, class_1657 player, class_1268 hand, class_3965 hit) {
        return class_1269.field_5811;
    }

    // getRenderShape
    public class_2464 method_9604(class_2680 state) {
        return properties.isAir ? class_2464.field_11455 : class_2464.field_11458;
    }

    // canSurvive
    public boolean method_9558(class_2680 state, class_4538 level, class_2338 pos) {
        return true;
    }

    // getFluidState
    public class_3610 method_9545(class_2680 state) {
        return class_3610.EMPTY;
    }

    // Host-side shape tests for BlockState; the stand-in's block shapes are single boxes (bounds).
    static boolean isFullBlock(class_265 shape) {
        for (class_2350 face : class_2350.values()) if (!coversFace(shape, face)) return false;
        return true;
    }

    static boolean coversFace(class_265 shape, class_2350 face) {
        if (shape.method_1110()) return false;
        class_238 b = shape.method_1107();
        boolean x = b.field_1323 <= 0 && b.field_1320 >= 1, y = b.field_1322 <= 0 && b.field_1325 >= 1, z = b.field_1321 <= 0 && b.field_1324 >= 1;
        return switch (face) {
            case field_11033 -> x && z && b.field_1322 <= 0;
            case field_11036 -> x && z && b.field_1325 >= 1;
            case field_11043 -> x && y && b.field_1321 <= 0;
            case field_11035 -> x && y && b.field_1324 >= 1;
            case field_11039 -> y && z && b.field_1323 <= 0;
            case field_11034 -> y && z && b.field_1320 >= 1;
        };
    }

    /** BlockBehaviour.Properties */
    public static class class_2251 {
        class_3620 mapColor = class_3620.field_16008;
        float destroyTime;
        float explosionResistance;
        class_2498 soundType = class_2498.field_11544;
        boolean canOcclude = true;
        boolean hasCollision = true;
        boolean isAir;
        boolean replaceable;

        public static class_2251 method_9637() { return new class_2251(); } // of

        public static class_2251 method_9630(class_4970 block) { // copy
            class_2251 source = block.properties, copy = new class_2251();
            copy.mapColor = source.mapColor;
            copy.destroyTime = source.destroyTime;
            copy.explosionResistance = source.explosionResistance;
            copy.soundType = source.soundType;
            copy.canOcclude = source.canOcclude;
            copy.hasCollision = source.hasCollision;
            copy.isAir = source.isAir;
            copy.replaceable = source.replaceable;
            return copy;
        }

        public class_2251 method_31710(class_3620 color) { mapColor = color; return this; } // mapColor

        public class_2251 method_9632(float strength) { return strength(strength, strength); } // strength

        public class_2251 method_9626(class_2498 sound) { soundType = sound; return this; } // sound

        public class_2251 method_22488() { canOcclude = false; return this; } // noOcclusion

        // host-side builders for the vanilla blocks in class_2246
        class_2251 strength(float destroy, float resistance) { destroyTime = destroy; explosionResistance = resistance; return this; }

        class_2251 air() { isAir = true; replaceable = true; hasCollision = false; canOcclude = false; return this; }
    }
}
