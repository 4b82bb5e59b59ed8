/*
 * Models a straight segment from the entity's position to a stored end offset, with a start width
 * and an end width. The three offset components and the two widths are kept in field_6011 under
 * five Float keys. method_5693 seeds them, and the getters and setters read and write them.
 * method_5830 turns the position and the offset into a padded axis-aligned box. Every other
 * override returns false or does nothing, and the two tag hooks neither write nor read anything.
 */
package dev.dorrario.dreamshift.entity;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;

public final class DreamspaceCeilingLegEntity extends class_1297 {
    /**
     * Squared in method_5640, so the cutoff is 65536 in the units of that method's argument.
     */
    private static final double MAX_RENDER_DISTANCE = 256.0;
    /**
     * method_5830 grows its box by this amount on every side. A segment that is flat on an axis,
     * or has zero length, still gets a box 0.5 thick there.
     */
    private static final double CULLING_PADDING = 0.25;
    private static final float DEFAULT_START_WIDTH = 0.125f;
    private static final float DEFAULT_END_WIDTH = 0.03125f;

    /**
     * Each offset component is a separate Float key, and getEndOffset rebuilds the vector from the
     * three keys.
     */
    private static final class_2940<Float> DATA_END_OFFSET_X = class_2945.method_12791(DreamspaceCeilingLegEntity.class, class_2943.field_13320);
    private static final class_2940<Float> DATA_END_OFFSET_Y = class_2945.method_12791(DreamspaceCeilingLegEntity.class, class_2943.field_13320);
    private static final class_2940<Float> DATA_END_OFFSET_Z = class_2945.method_12791(DreamspaceCeilingLegEntity.class, class_2943.field_13320);
    private static final class_2940<Float> DATA_START_WIDTH = class_2945.method_12791(DreamspaceCeilingLegEntity.class, class_2943.field_13320);
    private static final class_2940<Float> DATA_END_WIDTH = class_2945.method_12791(DreamspaceCeilingLegEntity.class, class_2943.field_13320);

    public DreamspaceCeilingLegEntity(class_1299<? extends DreamspaceCeilingLegEntity> entityType, class_1937 level) {
        super(entityType, level);
        method_5875(true);
        method_5803(true);
    }

    @Override
    protected void method_5693() {
        // Each key needs a default here before any getter reads it. With zero offsets, a fresh
        // leg's end lies on its start.
        this.field_6011.method_12784(DATA_END_OFFSET_X, 0.0f);
        this.field_6011.method_12784(DATA_END_OFFSET_Y, 0.0f);
        this.field_6011.method_12784(DATA_END_OFFSET_Z, 0.0f);
        this.field_6011.method_12784(DATA_START_WIDTH, DEFAULT_START_WIDTH);
        this.field_6011.method_12784(DATA_END_WIDTH, DEFAULT_END_WIDTH);
    }

    public class_243 getEndOffset() {
        return new class_243(
                this.field_6011.method_12789(DATA_END_OFFSET_X),
                this.field_6011.method_12789(DATA_END_OFFSET_Y),
                this.field_6011.method_12789(DATA_END_OFFSET_Z)
        );
    }

    public void setEndOffset(class_243 endOffset) {
        // Components are narrowed from double to float, so precision is lost; for example, 0.1
        // reads back as 0.10000000149011612.
        this.field_6011.method_12778(DATA_END_OFFSET_X, (float) endOffset.method_10216());
        this.field_6011.method_12778(DATA_END_OFFSET_Y, (float) endOffset.method_10214());
        this.field_6011.method_12778(DATA_END_OFFSET_Z, (float) endOffset.method_10215());
    }

    public float getStartWidth() {
        return this.field_6011.method_12789(DATA_START_WIDTH);
    }

    public void setStartWidth(float startWidth) {
        // Negative input is clamped to zero, for example -0.5 is stored as 0.0. Positive values
        // pass through unchanged.
        this.field_6011.method_12778(DATA_START_WIDTH, Math.max(0.0f, startWidth));
    }

    public float getEndWidth() {
        return this.field_6011.method_12789(DATA_END_WIDTH);
    }

    public void setEndWidth(float endWidth) {
        this.field_6011.method_12778(DATA_END_WIDTH, Math.max(0.0f, endWidth));
    }

    @Override
    public boolean method_5640(double distance) {
        // Comparing against the square of 256 means the argument is treated as a squared distance:
        // 65536 passes and 65537 fails.
        return distance <= MAX_RENDER_DISTANCE * MAX_RENDER_DISTANCE;
    }

    @Override
    public class_238 method_5830() {
        // The box takes the min and max per axis, so it stays valid whichever side the end lies
        // on. For example, start y 10 and end y 7 give 7 to 10, and the 0.25 padding widens that
        // to 6.75 to 10.25.
        class_243 start = this.method_19538();
        class_243 end = start.method_1019(this.getEndOffset());
        return new class_238(
                Math.min(start.method_10216(), end.method_10216()),
                Math.min(start.method_10214(), end.method_10214()),
                Math.min(start.method_10215(), end.method_10215()),
                Math.max(start.method_10216(), end.method_10216()),
                Math.max(start.method_10214(), end.method_10214()),
                Math.max(start.method_10215(), end.method_10215())
        ).method_1014(CULLING_PADDING);
    }

    /**
     * This override and the boolean ones below all return false. method_5697 and method_5762
     * ignore their arguments, so nothing reaches this entity through those calls.
     */
    @Override
    public boolean method_5863() {
        return false;
    }

    @Override
    public boolean method_5810() {
        return false;
    }

    @Override
    public boolean method_30948() {
        return false;
    }

    @Override
    public boolean method_30949(class_1297 entity) {
        return false;
    }

    @Override
    public void method_5697(class_1297 entity) {
        // Purely visual structural leg.
    }

    @Override
    public void method_5762(double x, double y, double z) {
        // Purely visual.
    }

    @Override
    public boolean method_5675() {
        return false;
    }

    @Override
    public boolean method_31746() {
        return false;
    }

    /**
     * No field of this class is written here or read in method_5652. A reloaded leg would fall
     * back to the method_5693 defaults.
     */
    @Override
    protected void method_5749(class_2487 tag) {
        // Runtime-only structural visual.
    }

    @Override
    protected void method_5652(class_2487 tag) {
        // Runtime-only structural visual.
    }
}
