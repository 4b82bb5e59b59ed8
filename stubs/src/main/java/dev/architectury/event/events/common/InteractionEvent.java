// Stand-in for Architectury API's InteractionEvent: right-clicking a block.
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import dev.architectury.event.EventResult;
import net.minecraft.class_1268;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_2350;

/**
 * Holds only right-click-block, of Architectury's several interaction events.
 */
public final class InteractionEvent {
    public static final Event<RightClickBlock> RIGHT_CLICK_BLOCK = new Event<>(RightClickBlock.class);

    public interface RightClickBlock { EventResult click(class_1657 player, class_1268 hand, class_2338 pos, class_2350 face); }
}
