// Stand-in for Minecraft's LivingEntity (intermediary class_1309): only what Dreamshift calls.
package net.minecraft;

import dev.architectury.event.events.common.EntityEvent;
import dev.architectury.registry.level.entity.EntityAttributeRegistry;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class class_1309 extends class_1297 {
    private static final class_2940<Float> DATA_HEALTH = class_2945.method_12791(class_1309.class, class_2943.field_13320);
    public float field_6283; // yBodyRot
    public float field_6220; // yBodyRotO: the body turn at the start of the tick
    private float yHeadRot;
    private final Map<class_1320, class_1324> attributes;
    private final Map<class_1291, class_1293> effects = new LinkedHashMap<>();
    private float absorption;
    private boolean dead;
    private class_1799 useItem = class_1799.field_8037;
    private class_1268 usedHand = class_1268.field_5808;
    private class_1268 swingingArm;
    private int swingTicks;

    protected class_1309(class_1299<? extends class_1309> type, class_1937 level) {
        super(type, level);
        class_5132.class_5133 registered = EntityAttributeRegistry.attributesFor(type);
        this.attributes = (registered != null ? registered : defaultAttributes()).method_26866().createInstances();
        method_6033(method_6063());
    }

    // Host-side: the attributes every living entity has (vanilla's LivingEntity.createLivingAttributes).
    public static class_5132.class_5133 createLivingAttributes() {
        return new class_5132.class_5133().add(class_5134.field_23716).add(class_5134.field_23718).add(class_5134.field_23719);
    }

    // Host-side: used when Architectury's attribute registry holds nothing for the type.
    protected class_5132.class_5133 defaultAttributes() { return createLivingAttributes(); }

    @Override
    protected void method_5693() {
        field_6011.method_12784(DATA_HEALTH, 1.0F);
    }

    /** getArmorSlots */
    public abstract Iterable<class_1799> method_5661();

    /** getItemBySlot */
    public abstract class_1799 method_6118(class_1304 slot);

    /** setItemSlot */
    public abstract void method_5673(class_1304 slot, class_1799 stack);

    /** getMainArm */
    public abstract class_1306 method_6068();

    // ---- health, attributes, effects ----

    /** getAttribute: null when the entity lacks it. */
    public class_1324 method_5996(class_1320 attribute) { return attributes.get(attribute); }

    // Host-side: the attribute's value, or its default when the entity lacks it.
    public double attributeValue(class_1320 attribute) {
        class_1324 instance = attributes.get(attribute);
        return instance == null ? attribute.defaultValue() : instance.getValue();
    }

    /** getHealth */
    public float method_6032() { return field_6011.method_12789(DATA_HEALTH); }

    /** setHealth */
    public void method_6033(float health) { field_6011.method_12778(DATA_HEALTH, Math.max(0.0F, Math.min(method_6063(), health))); }

    /** getMaxHealth */
    public float method_6063() { return (float) attributeValue(class_5134.field_23716); }

    /** getAbsorptionAmount */
    public float method_6067() { return absorption; }

    @Override
    public boolean method_5805() { return super.method_5805() && method_6032() > 0.0F; }

    /** getRandom */
    public class_5819 method_6051() { return field_5974; }

    /** addEffect: replaces a weaker or shorter instance of the same effect. */
    public boolean method_37222(class_1293 instance, class_1297 source) {
        class_1293 current = effects.get(instance.effect());
        if (current != null && current.amplifier() > instance.amplifier()
                || current != null && current.amplifier() == instance.amplifier() && current.duration() >= instance.duration()) {
            return false;
        }
        effects.put(instance.effect(), instance);
        return true;
    }

    /** hasEffect */
    public boolean method_6059(class_1291 effect) { return effects.containsKey(effect); }

    /** canBeSeenAsEnemy */
    public boolean method_33190() { return !isInvulnerable(); }

    /**
     * hurt: refused while invulnerable (save for the void) or shortly after the last hit; Architectury's
     * LIVING_HURT may cancel it; absorption goes first; at zero health the entity dies.
     */
    @Override
    public boolean method_5643(class_1282 source, float amount) {
        if (!method_5805() || method_37908() == null || method_37908().method_8608()) {
            return false;
        }
        // Here every hit during the cooldown is refused; Minecraft still lets a stronger hit
        // through, for the amount above the last one.
        if (isInvulnerable() && !source.method_49708(class_8111.field_42347) || field_6008 > 10) {
            return false;
        }
        if (EntityEvent.LIVING_HURT.invoker().hurt(this, source, amount).isFalse()) {
            return false;
        }
        field_6008 = 20;
        float absorbed = Math.min(absorption, amount);
        absorption -= absorbed;
        // Unlike Minecraft, armor and effects never reduce the amount here.
        method_6033(method_6032() - (amount - absorbed));
        if (method_6032() <= 0.0F) {
            die(source);
        }
        return true;
    }

    // Host-side: Architectury's LIVING_DEATH may cancel the death; a dead mob leaves the level, a
    // dead player stays until it respawns.
    public void die(class_1282 source) {
        if (dead || method_31481()) {
            return;
        }
        if (EntityEvent.LIVING_DEATH.invoker().die(this, source).isFalse()) {
            return;
        }
        dead = true;
        // A dead mob leaves the level at once here; in Minecraft it stays for its death animation
        // before it is removed.
        if (!(this instanceof class_1657)) {
            method_31472();
        }
    }

    @Override
    protected void onLanded(float distance) {
        if (distance > 3.0F) {
            method_5643(method_48923().fall(), (float) Math.ceil(distance - 3.0F));
        }
    }

    @Override
    protected void onBelowWorld() {
        method_5643(method_48923().fellOutOfWorld(), 4.0F);
    }

    /** getHurtSound: sounds are left out, so none. */
    protected class_3414 method_6011(class_1282 source) { return null; }

    /** getDeathSound: likewise none. */
    protected class_3414 method_6002() { return null; }

    /** getSoundVolume */
    protected float method_6107() { return 1.0F; }

    /** getVoicePitch */
    public float method_6017() { return (field_5974.method_43057() - field_5974.method_43057()) * 0.2F + 1.0F; }

    // ---- looking, hands and items ----

    @Override
    public void method_5636(float yBodyRot) { this.field_6283 = yBodyRot; }

    @Override
    public void method_5847(float yHeadRot) { this.yHeadRot = yHeadRot; }

    @Override
    public float method_5791() { return yHeadRot; }

    /** hasLineOfSight: eye to eye, blocked by any block with a collision shape, within 128 blocks. */
    public boolean method_6057(class_1297 other) {
        if (method_37908() == null || other.method_37908() != method_37908()) {
            return false;
        }
        class_243 from = method_33571();
        class_243 to = other.method_33571();
        if (to.method_1022(from) > 128.0) {
            return false;
        }
        return method_37908().method_17742(new class_3959(from, to, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, this))
                .method_17783() == class_239.class_240.field_1333;
    }

    /** onClimbable */
    public boolean method_6101() {
        return method_37908() != null && method_37908().method_8320(method_24515()).method_27852(class_2246.field_9983);
    }

    /** getItemInHand */
    public class_1799 method_5998(class_1268 hand) {
        return method_6118(hand == class_1268.field_5808 ? class_1304.field_6173 : class_1304.field_6171);
    }

    /** getMainHandItem */
    public class_1799 method_6047() { return method_6118(class_1304.field_6173); }

    /** swing */
    public void method_6104(class_1268 hand) { method_23667(hand, false); }

    /** swing(hand, updateSelf): the arm swings for six ticks (what watching clients animate). */
    public void method_23667(class_1268 hand, boolean updateSelf) {
        swingingArm = hand;
        swingTicks = 6;
    }

    /** getUseItem */
    public class_1799 method_6030() { return useItem; }

    /** completeUsingItem (the mixin's target): the used item is consumed, one of the stack. */
    protected void completeUsingItem() {
        if (!useItem.method_7960()) {
            useItem.method_7934(1);
            method_5673(usedHand == class_1268.field_5808 ? class_1304.field_6173 : class_1304.field_6171, useItem);
        }
        useItem = class_1799.field_8037;
    }

    /** doPush */
    protected void method_6087(class_1297 other) { other.method_5697(this); }

    @Override
    public boolean method_5810() { return method_5805(); }

    @Override
    public boolean method_5863() { return !method_31481(); }

    // ---- ticking ----

    @Override
    public void method_5773() {
        field_6220 = field_6283;
        baseTick();
        // Effects here only count down and never act; unlike Minecraft, an infinite (-1) duration
        // ends on the first tick.
        effects.values().removeIf(instance -> !instance.tick());
        if (swingTicks > 0) {
            swingTicks--;
        }
        if (method_5805() && !method_31481()) {
            travel();
            pushEntities();
        }
    }

    // Host-side: gravity, the move, then air and ground drag.
    protected void travel() {
        moveWithGravity(method_5740() || field_5960 ? 0.0 : 0.08, 1.0);
        class_243 motion = method_18798();
        double horizontalDrag = method_24828() ? 0.546 : 0.91;
        method_18800(motion.field_1352 * horizontalDrag, motion.field_1351 * 0.98, motion.field_1350 * horizontalDrag);
    }

    private void pushEntities() {
        for (class_1297 other : method_37908().method_8390(class_1297.class, method_5829(), e -> e != this && e.method_5810())) {
            method_6087(other);
        }
    }

    // ---- saving ----

    @Override
    public void method_5652(class_2487 tag) {
        tag.method_10548("Health", method_6032());
        tag.method_10548("AbsorptionAmount", absorption);
    }

    @Override
    public void method_5749(class_2487 tag) {
        if (tag.method_10545("Health")) {
            method_6033(tag.method_10583("Health"));
        }
        absorption = tag.method_10583("AbsorptionAmount");
    }
}
