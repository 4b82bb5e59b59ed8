// Stand-in for Architectury API's BlockEvent: block broken by a player and block placed.
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import dev.architectury.event.EventResult;
import dev.architectury.utils.value.IntValue;
import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3222;

public final class BlockEvent {
    public static final Event<Break> BREAK = new Event<>(Break.class);
    public static final Event<Place> PLACE = new Event<>(Place.class);

    // xp may be null when the break drops no experience.
    public interface Break { EventResult breakBlock(class_1937 level, class_2338 pos, class_2680 state, class_3222 player, IntValue xp); }
    public interface Place { EventResult placeBlock(class_1937 level, class_2338 pos, class_2680 state, class_1297 placer); }
}
