/*
 * Holds the cooldown shared by the fall and random slip triggers as a count of remaining ticks per
 * player UUID. start sets the count from config, and tick lowers it by one after each server tick
 * until the entry is dropped. An entry is also dropped when its player quits or dies, and all
 * entries go when the server stops.
 */
package dev.dorrario.dreamshift.slip.trigger;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.EntityEvent;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.dorrario.dreamshift.config.DreamshiftConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class NaturalSlipCooldowns {
    private static final Map<UUID, Integer> COOLDOWNS = new HashMap<>();

    private NaturalSlipCooldowns() {
    }

    public static void init() {
        TickEvent.SERVER_POST.register(NaturalSlipCooldowns::tick);
        PlayerEvent.PLAYER_QUIT.register(player -> COOLDOWNS.remove(player.method_5667()));
        EntityEvent.LIVING_DEATH.register((entity, source) -> {
            if (entity instanceof class_3222 player) {
                COOLDOWNS.remove(player.method_5667());
            }
            return EventResult.pass();
        });
        LifecycleEvent.SERVER_STOPPING.register(server -> COOLDOWNS.clear());
    }

    /**
     * A player with no entry reads as 0, which both triggers treat as ready.
     */
    public static int getTicks(class_3222 player) {
        return COOLDOWNS.getOrDefault(player.method_5667(), 0);
    }

    public static void start(class_3222 player) {
        int cooldownTicks = DreamshiftConfig.get().slipCooldownTicks;
        // A configured value of 0 or less leaves any running cooldown untouched rather than
        // clearing it; a positive value replaces the remainder instead of adding to it.
        if (cooldownTicks > 0) {
            COOLDOWNS.put(player.method_5667(), cooldownTicks);
        }
    }

    private static void tick(MinecraftServer server) {
        Iterator<Map.Entry<UUID, Integer>> iterator = COOLDOWNS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Integer> entry = iterator.next();
            // A cooldown of 3 reads 2, then 1, over the next two ticks and is removed on the
            // third, so getTicks returns 0 from then on.
            int ticksRemaining = entry.getValue() - 1;
            if (ticksRemaining <= 0) {
                iterator.remove();
            } else {
                entry.setValue(ticksRemaining);
            }
        }
    }
}
