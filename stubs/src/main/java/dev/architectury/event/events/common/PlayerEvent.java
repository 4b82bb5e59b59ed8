// Stand-in for Architectury API's PlayerEvent: the player events Dreamshift listens to.
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import dev.architectury.event.EventResult;
import net.minecraft.class_1263;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1703;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_239;
import net.minecraft.class_3222;
import net.minecraft.class_5321;

/**
 * Declares only these nine of Architectury's player events.
 */
public final class PlayerEvent {
    public static final Event<PlayerJoin> PLAYER_JOIN = new Event<>(PlayerJoin.class);
    public static final Event<PlayerQuit> PLAYER_QUIT = new Event<>(PlayerQuit.class);
    public static final Event<PlayerClone> PLAYER_CLONE = new Event<>(PlayerClone.class);
    public static final Event<ChangeDimension> CHANGE_DIMENSION = new Event<>(ChangeDimension.class);
    public static final Event<OpenMenu> OPEN_MENU = new Event<>(OpenMenu.class);
    public static final Event<CloseMenu> CLOSE_MENU = new Event<>(CloseMenu.class);
    public static final Event<CraftItem> CRAFT_ITEM = new Event<>(CraftItem.class);
    public static final Event<SmeltItem> SMELT_ITEM = new Event<>(SmeltItem.class);
    public static final Event<AttackEntity> ATTACK_ENTITY = new Event<>(AttackEntity.class);

    public interface PlayerJoin { void join(class_3222 player); }
    public interface PlayerQuit { void quit(class_3222 player); }
    public interface PlayerClone { void clone(class_3222 oldPlayer, class_3222 newPlayer, boolean wonGame); }
    public interface ChangeDimension { void change(class_3222 player, class_5321<class_1937> oldLevel, class_5321<class_1937> newLevel); }
    public interface OpenMenu { void open(class_1657 player, class_1703 menu); }
    public interface CloseMenu { void close(class_1657 player, class_1703 menu); }
    public interface CraftItem { void craft(class_1657 player, class_1799 constructed, class_1263 inventory); }
    public interface SmeltItem { void smelt(class_1657 player, class_1799 smelted); }
    // hit may be null (attacks without a ray-cast result).
    public interface AttackEntity { EventResult attack(class_1657 player, class_1937 level, class_1297 target, class_1268 hand, class_239 hit); }
}
