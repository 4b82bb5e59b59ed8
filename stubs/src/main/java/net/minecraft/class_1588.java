// Stand-in for Minecraft's Monster (intermediary class_1588): only what Dreamshift calls. Mob and
// PathfinderMob are folded in: navigation, look control, persistence and equipment live here.
package net.minecraft;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public abstract class class_1588 extends class_1309 {
    protected int field_6194 = 5; // xpReward
    private final class_1408 navigation;
    private final class_1333 lookControl;
    private final Map<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);
    private boolean persistenceRequired;

    protected class_1588(class_1299<? extends class_1588> type, class_1937 level) {
        super(type, level);
        this.navigation = new class_1408(this);
        this.lookControl = new class_1333(this);
        method_5959();
    }

    /** createMonsterAttributes */
    public static class_5132.class_5133 method_26918() {
        return createLivingAttributes().add(class_5134.field_23717).add(class_5134.field_23721);
    }

    @Override
    protected class_5132.class_5133 defaultAttributes() { return method_26918(); }

    /** registerGoals: a hook; goal-driven AI is not modelled, subclasses drive themselves. */
    protected void method_5959() {
    }

    /** getNavigation */
    public class_1408 method_5942() { return navigation; }

    /** getLookControl */
    public class_1333 method_5988() { return lookControl; }

    /** setPersistenceRequired */
    public void method_5971() { persistenceRequired = true; }

    /** doHurtTarget: a melee hit for the attack damage attribute. */
    public boolean method_6121(class_1297 target) {
        // A bare hit: unlike Minecraft, no knockback, enchantment or fire comes with it.
        return target.method_5643(method_48923().method_48812(this), (float) attributeValue(class_5134.field_23721));
    }

    /** getAmbientSound: sounds are left out, so none. */
    protected class_3414 method_5994() { return null; }

    /** getAmbientSoundInterval */
    public int method_5970() { return 80; }

    /** removeWhenFarAway: natural despawning is not run here; this only answers the question. */
    public boolean method_5974(double distanceToClosestPlayer) { return true; }

    /** shouldDespawnInPeaceful */
    protected boolean method_23734() { return true; }

    @Override
    public Iterable<class_1799> method_5661() {
        return List.of(method_6118(class_1304.field_6166), method_6118(class_1304.field_6172),
                method_6118(class_1304.field_6174), method_6118(class_1304.field_6169));
    }

    @Override
    public class_1799 method_6118(class_1304 slot) { return equipment.getOrDefault(slot, class_1799.field_8037); }

    @Override
    public void method_5673(class_1304 slot, class_1799 stack) { equipment.put(slot, stack); }

    /**
     * Always the same arm, where Minecraft makes some mobs left-handed.
     */
    @Override
    public class_1306 method_6068() { return class_1306.field_6183; }

    @Override
    public void method_5773() {
        super.method_5773();
        if (method_5805() && !method_31481()) {
            navigation.tick();
            lookControl.tick();
        }
    }

    @Override
    public void method_5652(class_2487 tag) {
        super.method_5652(tag);
        tag.method_10556("PersistenceRequired", persistenceRequired);
    }

    @Override
    public void method_5749(class_2487 tag) {
        super.method_5749(tag);
        persistenceRequired = tag.method_10577("PersistenceRequired");
    }
}
