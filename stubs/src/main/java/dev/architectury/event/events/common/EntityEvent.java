// Stand-in for Architectury API's EntityEvent: entity added, living hurt and living death.
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import dev.architectury.event.EventResult;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1937;

/**
 * Holds only three of Architectury's entity events.
 */
public final class EntityEvent {
    public static final Event<LivingDeath> LIVING_DEATH = new Event<>(LivingDeath.class);
    public static final Event<LivingHurt> LIVING_HURT = new Event<>(LivingHurt.class);
    public static final Event<Add> ADD = new Event<>(Add.class);

    public interface LivingDeath { EventResult die(class_1309 entity, class_1282 source); }
    public interface LivingHurt { EventResult hurt(class_1309 entity, class_1282 source, float amount); }
    public interface Add { EventResult add(class_1297 entity, class_1937 level); }
}
