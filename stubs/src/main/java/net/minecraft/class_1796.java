// Stand-in for Minecraft's ItemCooldowns (intermediary class_1796): only what Dreamshift calls.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1796 {
    private final Map<class_1792, Integer> endTicks = new HashMap<>();
    private int tickCount;

    /** isOnCooldown */
    public boolean method_7904(class_1792 item) { return endTicks.getOrDefault(item, 0) > tickCount; }

    /** addCooldown */
    public void method_7906(class_1792 item, int ticks) { endTicks.put(item, tickCount + ticks); }

    // Host-side: the player's tick counts the cooldowns down.
    public void tick() {
        tickCount++;
        endTicks.values().removeIf(end -> end <= tickCount);
    }
}
