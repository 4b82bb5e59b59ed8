// Stand-in for Minecraft's ServerPlayer (intermediary class_3222): only what Dreamshift calls.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import com.mojang.datafixers.util.Either;
import dev.architectury.event.events.common.PlayerEvent;
import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1657 {
    public class_3244 field_13987; // connection: set when the player list places the player
    private final MinecraftServer server;
    private final class_2985 advancements = new class_2985();
    private int containerCounter;

    public class_3222(MinecraftServer server, class_3218 level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    @Override
    public MinecraftServer method_5682() { return server; }

    /** serverLevel */
    public class_3218 method_51469() { return (class_3218) method_37908(); }

    /** getAdvancements */
    public class_2985 method_14236() { return advancements; }

    /**
     * teleportTo(level, x, y, z, yRot, xRot): within a level the player is just placed; into another
     * level it leaves the old level's lists for the new one's, and Architectury's CHANGE_DIMENSION fires.
     */
    public void method_14251(class_3218 level, double x, double y, double z, float yRot, float xRot) {
        method_5848();
        class_3218 from = method_51469();
        if (level == from) {
            method_5808(x, y, z, yRot, xRot);
            return;
        }
        from.removeEntity(this);
        method_5808(x, y, z, yRot, xRot);
        setLevel(level);
        level.method_8649(this);
        PlayerEvent.CHANGE_DIMENSION.invoker().change(this, from.method_27983(), level.method_27983());
    }

    // Host-side: the player opens a menu (a chest, a crafting table), closing any open one first; Architectury's
    // OPEN_MENU fires and the client is told to show it.
    public void openMenu(class_1703 menu, class_2561 title) {
        closeContainer();
        field_7512 = menu;
        PlayerEvent.OPEN_MENU.invoker().open(this, menu);
        field_13987.method_14364(new class_3944(menu, title));
    }

    // Host-side (nextContainerCounter): ids 1 to 100 in turn, as each menu opened gets one.
    public int nextContainerCounter() {
        containerCounter = containerCounter % 100 + 1;
        return containerCounter;
    }

    // Host-side: the player closes the open menu; Architectury's CLOSE_MENU fires.
    public void closeContainer() {
        class_1703 menu = field_7512;
        if (menu == field_7498) {
            return;
        }
        PlayerEvent.CLOSE_MENU.invoker().close(this, menu);
        field_7512 = field_7498;
    }

    // Host-side: the player strikes an entity with the main hand, unless Architectury's ATTACK_ENTITY
    // cancels it.
    public boolean attack(class_1297 target) {
        if (PlayerEvent.ATTACK_ENTITY.invoker().attack(this, method_37908(), target, class_1268.field_5808, null).isFalse()) {
            return false;
        }
        method_6104(class_1268.field_5808);
        // Damage is the bare attack attribute here; the game also applies cooldown scaling,
        // critical hits, enchantments and knockback.
        return target.method_5643(method_48923().playerAttack(this), (float) attributeValue(class_5134.field_23721));
    }

    /** playNotifySound: a sound only this player hears; the sound engine is left out. */
    public void method_17356(class_3414 sound, class_3419 source, float volume, float pitch) {
    }

    /** startSleepInBed (the failsafe mixin's target): the bed must be within reach. */
    @Override
    public Either<class_1658, class_3902> startSleepInBed(class_2338 pos) {
        // Only reach is checked here; the game also refuses by day, with monsters near or where
        // beds don't work.
        if (method_5707(class_243.method_24953(pos)) > 9.0) {
            return Either.left(class_1658.field_7531);
        }
        return super.startSleepInBed(pos);
    }

    // The client moves its player and reports where it went, so the server runs no physics for it.
    @Override
    protected void travel() {
    }

    @Override
    public String toString() {
        return "ServerPlayer[" + method_7334().getName() + " at " + method_19538() + "]";
    }
}
