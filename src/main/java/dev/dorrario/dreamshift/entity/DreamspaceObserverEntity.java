/*
 * A living entity that carries its own equipment and a display state. The state is an Appearance
 * id and two pose flags held in field_6011, plus a local authored flag. Hand and armor slots are
 * two fixed lists, which method_6118 and method_5673 index by slot. method_5652 and method_5749
 * write and read all of this under Dreamshift* tag keys, after the superclass data. The
 * physics-style overrides return false or do nothing, the sound hooks return null, and
 * method_31746 defers to the superclass only while authored is set.
 */
package dev.dorrario.dreamshift.entity;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2371;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3414;
import net.minecraft.class_5132;
import net.minecraft.class_5134;

public final class DreamspaceObserverEntity extends class_1309 {
    private static final class_2940<Integer> DATA_APPEARANCE = class_2945.method_12791(DreamspaceObserverEntity.class, class_2943.field_13327);
    private static final class_2940<Boolean> DATA_CEILING_POSE = class_2945.method_12791(DreamspaceObserverEntity.class, class_2943.field_13323);
    private static final class_2940<Boolean> DATA_SITTING_POSE = class_2945.method_12791(DreamspaceObserverEntity.class, class_2943.field_13323);

    /**
     * Index 0 backs field_6173 and index 1 backs field_6171, as mapped in both method_6118 and
     * method_5673.
     */
    private final class_2371<class_1799> handItems = class_2371.method_10213(2, class_1799.field_8037);
    /**
     * Indexed by slot.method_5927() for the four armor cases. With four entries, that index must
     * fall in 0 to 3.
     */
    private final class_2371<class_1799> armorItems = class_2371.method_10213(4, class_1799.field_8037);
    /**
     * Kept outside field_6011, so it lives only on this instance. It is saved under
     * DreamshiftAuthored and is the gate checked in method_31746.
     */
    private boolean authored;

    public DreamspaceObserverEntity(class_1299<? extends DreamspaceObserverEntity> entityType, class_1937 level) {
        super(entityType, level);
        method_5875(true);
        method_5803(true);
    }

    public static class_5132.class_5133 createAttributes() {
        // Starts from the builder returned by class_1657.method_26956 and overrides two values:
        // field_23719 becomes 0.0 and field_23718 becomes 1.0.
        return class_1657.method_26956()
                .method_26868(class_5134.field_23719, 0.0D)
                .method_26868(class_5134.field_23718, 1.0D);
    }

    @Override
    protected void method_5693() {
        // The superclass call comes first so its keys are defined before these three are added.
        super.method_5693();
        // A fresh observer shows WHITE in neither pose until the setters or method_5749 change
        // that.
        this.field_6011.method_12784(DATA_APPEARANCE, Appearance.WHITE.id());
        this.field_6011.method_12784(DATA_CEILING_POSE, false);
        this.field_6011.method_12784(DATA_SITTING_POSE, false);
    }

    public boolean isCeilingPose() {
        return this.field_6011.method_12789(DATA_CEILING_POSE);
    }

    public void setCeilingPose(boolean ceilingPose) {
        this.field_6011.method_12778(DATA_CEILING_POSE, ceilingPose);
    }

    public boolean isSittingPose() {
        return this.field_6011.method_12789(DATA_SITTING_POSE);
    }

    public void setSittingPose(boolean sittingPose) {
        this.field_6011.method_12778(DATA_SITTING_POSE, sittingPose);
    }

    public Appearance getAppearance() {
        // byId maps any unknown stored int to WHITE, so a bad value cannot throw here.
        return Appearance.byId(this.field_6011.method_12789(DATA_APPEARANCE));
    }

    public void setAppearance(Appearance appearance) {
        this.field_6011.method_12778(DATA_APPEARANCE, appearance.id());
    }

    public void setAuthored(boolean authored) {
        this.authored = authored;
    }

    @Override
    public Iterable<class_1799> method_5661() {
        return this.armorItems;
    }

    @Override
    public class_1799 method_6118(class_1304 slot) {
        return switch (slot) {
            case field_6173 -> this.handItems.get(0);
            case field_6171 -> this.handItems.get(1);
            case field_6166, field_6172, field_6174, field_6169 -> this.armorItems.get(slot.method_5927());
        };
    }

    @Override
    public void method_5673(class_1304 slot, class_1799 stack) {
        // The result of method_7972 is what gets stored, not the caller's stack object itself.
        class_1799 copy = stack.method_7972();
        switch (slot) {
            case field_6173 -> this.handItems.set(0, copy);
            case field_6171 -> this.handItems.set(1, copy);
            case field_6166, field_6172, field_6174, field_6169 -> this.armorItems.set(slot.method_5927(), copy);
        }
    }

    @Override
    public class_1306 method_6068() {
        return class_1306.field_6183;
    }

    @Override
    public boolean method_5701() {
        return true;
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
        // Observers should never participate in world physics.
    }

    @Override
    public void method_5762(double x, double y, double z) {
        // Movement is owned by code, not physics.
    }

    @Override
    protected void method_6087(class_1297 entity) {
        // Observers never push other entities.
    }

    @Override
    public boolean method_5675() {
        return false;
    }

    @Override
    public boolean method_33190() {
        return false;
    }

    @Override
    public boolean method_31746() {
        // With authored false the result is always false. With authored true, the superclass
        // result is returned unchanged.
        return this.authored && super.method_31746();
    }

    @Override
    public void method_5652(class_2487 tag) {
        super.method_5652(tag);
        // Each key written here must match the one read in method_5749. The appearance is saved as
        // its int id, not its name.
        tag.method_10556("DreamshiftAuthored", this.authored);
        tag.method_10569("DreamshiftAppearance", this.getAppearance().id());
        tag.method_10556("DreamshiftCeilingPose", this.isCeilingPose());
        tag.method_10556("DreamshiftSittingPose", this.isSittingPose());
        tag.method_10566("DreamshiftHandItems", writeStacks(this.handItems));
        tag.method_10566("DreamshiftArmorItems", writeStacks(this.armorItems));
    }

    @Override
    public void method_5749(class_2487 tag) {
        super.method_5749(tag);
        this.authored = tag.method_10577("DreamshiftAuthored");
        this.setAppearance(Appearance.byId(tag.method_10550("DreamshiftAppearance")));
        this.setCeilingPose(tag.method_10577("DreamshiftCeilingPose"));
        this.setSittingPose(tag.method_10577("DreamshiftSittingPose"));
        // Type 10 is the compound tag type, which matches the compound each stack gets in
        // writeStacks.
        readStacks(tag.method_10554("DreamshiftHandItems", 10), this.handItems);
        readStacks(tag.method_10554("DreamshiftArmorItems", 10), this.armorItems);
    }

    private static class_2499 writeStacks(class_2371<class_1799> stacks) {
        class_2499 list = new class_2499();
        for (class_1799 stack : stacks) {
            list.add(stack.method_7953(new class_2487()));
        }
        return list;
    }

    private static void readStacks(class_2499 list, class_2371<class_1799> stacks) {
        // Only as many entries are copied as both sizes allow. Three saved armor entries fill
        // indices 0 to 2 and leave index 3 as it was, and any saved entries beyond the list size
        // are ignored.
        for (int i = 0; i < stacks.size() && i < list.size(); i++) {
            stacks.set(i, class_1799.method_7915(list.method_10602(i)));
        }
    }

    @Override
    protected class_3414 method_6011(class_1282 damageSource) {
        return null;
    }

    @Override
    protected class_3414 method_6002() {
        return null;
    }

    /**
     * Ids are explicit and run from 0 to 12. Only the id travels through field_6011 and the save
     * tag, so reordering the constants is harmless, but changing an id changes which appearance
     * old saves load as.
     */
    public enum Appearance {
        WHITE(0),
        TIMEZONES_OBSERVER(1),
        DREAMCATCHER(2),
        BLACK(3),
        HITCHHIKER(4),
        UNAUTHORIZED_CHURCH_DREAMCATCHER(5),
        WHIRL_GAP(6),
        LOST_HOMES(7),
        ANGELIC_STATION(8),
        DYSTOPIAN_STUDIO(9),
        INSTANT_LN(10),
        PARAGRAPH_AISLE(11),
        MOTEL_TREATS(12);

        private final int id;

        Appearance(int id) {
            this.id = id;
        }

        public int id() {
            return id;
        }

        /**
         * A linear scan over values(). Any id with no constant, such as 13 or -1, yields WHITE.
         */
        public static Appearance byId(int id) {
            for (Appearance appearance : values()) {
                if (appearance.id == id) {
                    return appearance;
                }
            }
            return WHITE;
        }
    }
}
