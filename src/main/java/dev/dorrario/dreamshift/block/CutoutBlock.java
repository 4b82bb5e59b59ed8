package dev.dorrario.dreamshift.block;

import net.minecraft.class_1922;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_3726;
import net.minecraft.class_4970;

/**
 * A thin floor plate: both its outline and its collision shape are the bottom
 * eighth of a block, and it never culls its faces against neighbours.
 */
public final class CutoutBlock extends class_2248 {
    /** The bottom eighth of a block. */
    private static final class_265 FOOTPRINT = class_259.method_1081(0.0, 0.0, 0.0, 1.0, 0.125, 1.0);

    /**
     * Shape and culling are fixed by this class; the properties passed in control everything else.
     */
    public CutoutBlock(class_4970.class_2251 properties) {
        super(properties);
    }

    @Override
    public class_265 method_9530(class_2680 state, class_1922 level, class_2338 pos, class_3726 context) {
        return FOOTPRINT;
    }

    @Override
    public class_265 method_9549(class_2680 state, class_1922 level, class_2338 pos, class_3726 context) {
        return FOOTPRINT;
    }

    @Override
    public boolean method_9522(class_2680 state, class_2680 adjacentBlockState, class_2350 direction) {
        // Never culls its faces against a neighbour, since a plate this thin leaves the
        // neighbouring face visible.
        return false;
    }
}
