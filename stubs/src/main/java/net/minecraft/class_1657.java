// Stand-in for Minecraft's Player (intermediary class_1657): only what Dreamshift calls.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import com.mojang.datafixers.util.Either;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.IntStream;

public abstract class class_1657 extends class_1309 {
    public final class_1703 field_7498; // inventoryMenu
    public class_1703 field_7512;       // containerMenu: the open menu, else the inventory menu
    private final GameProfile gameProfile;
    private final class_1661 inventory;
    private final class_1796 cooldowns = new class_1796();
    private final List<SentMessage> sentMessages = new ArrayList<>();
    private class_2338 sleepingPos;
    private boolean spectator;

    protected class_1657(class_1937 level, GameProfile gameProfile) {
        super(class_1299.PLAYER, level);
        this.gameProfile = gameProfile;
        method_5826(gameProfile.getId()); // a player's UUID is its profile's
        this.inventory = new class_1661(this);
        this.field_7498 = new class_1723(this);
        this.field_7512 = field_7498;
    }

    /** createAttributes */
    public static class_5132.class_5133 method_26956() {
        return createLivingAttributes().method_26868(class_5134.field_23721, 1.0).method_26868(class_5134.field_23719, 0.1);
    }

    @Override
    protected class_5132.class_5133 defaultAttributes() { return method_26956(); }

    /** getGameProfile */
    public GameProfile method_7334() { return gameProfile; }

    /** getInventory */
    public class_1661 method_31548() { return inventory; }

    /** getCooldowns */
    public class_1796 method_7357() { return cooldowns; }

    @Override
    public boolean method_7325() { return spectator; }

    // Host-side: the one part of the game mode the mod reads.
    public void setSpectator(boolean spectator) { this.spectator = spectator; }

    // ---- messages (host-side log: what the launcher prints and tests read) ----

    public record SentMessage(class_2561 text, boolean actionBar) {
    }

    /** displayClientMessage: to the chat, or to the action bar above the hotbar. */
    public void method_7353(class_2561 message, boolean actionBar) { sentMessages.add(new SentMessage(message, actionBar)); }

    /** sendSystemMessage: to the chat. */
    public void method_43496(class_2561 message) { sentMessages.add(new SentMessage(message, false)); }

    // Host-side: every message shown to this player, in order (the launcher may clear it after printing).
    public List<SentMessage> sentMessages() { return sentMessages; }

    // ---- equipment: the hands and armor live in the inventory ----

    @Override
    public Iterable<class_1799> method_5661() { return inventory.field_7548; }

    @Override
    public class_1799 method_6118(class_1304 slot) {
        return switch (slot) {
            case field_6173 -> inventory.field_7547.get(inventory.field_7545);
            case field_6171 -> inventory.field_7544.get(0);
            default -> inventory.field_7548.get(slot.method_5927());
        };
    }

    @Override
    public void method_5673(class_1304 slot, class_1799 stack) {
        switch (slot) {
            case field_6173 -> inventory.field_7547.set(inventory.field_7545, stack);
            case field_6171 -> inventory.field_7544.set(0, stack);
            default -> inventory.field_7548.set(slot.method_5927(), stack);
        }
    }

    /**
     * Always the same arm, whatever the player has chosen, unlike Minecraft.
     */
    @Override
    public class_1306 method_6068() { return class_1306.field_6183; }

    /** drop: thrown from the eyes along the look, picked up again no sooner than two seconds. */
    public class_1542 method_7328(class_1799 stack, boolean includeThrowerName) {
        if (stack.method_7960()) {
            return null;
        }
        class_1542 item = new class_1542(method_37908(), method_23317(), method_23320() - 0.3, method_23321(), stack);
        item.setPickUpDelay(40);
        item.method_18799(method_5720().method_1021(0.3));
        method_37908().method_8649(item);
        return item;
    }

    // ---- sleeping ----

    /** startSleepInBed (the failsafe mixin's target, through ServerPlayer): lies down in the bed at pos. */
    public Either<class_1658, class_3902> startSleepInBed(class_2338 pos) {
        // Only death or lying down already refuses here; Minecraft also refuses by day, when the
        // bed is too far or obstructed, or with monsters nearby.
        if (!method_5805() || sleepingPos != null) {
            return Either.left(class_1658.field_7531);
        }
        sleepingPos = pos;
        method_5814(pos.method_10263() + 0.5, pos.method_10264() + 0.6875, pos.method_10260() + 0.5);
        method_18799(class_243.field_1353);
        return Either.right(class_3902.INSTANCE);
    }

    // ---- saving: the inventory and the selected slot, kept with the player's data while they are away ----

    @Override
    public void method_5652(class_2487 tag) {
        super.method_5652(tag);
        class_2586.saveItems(tag, IntStream.range(0, inventory.method_5439()).mapToObj(inventory::method_5438).toList());
        tag.method_10569("SelectedItemSlot", inventory.field_7545);
    }

    @Override
    public void method_5749(class_2487 tag) {
        super.method_5749(tag);
        List<class_1799> items = new ArrayList<>(Collections.nCopies(inventory.method_5439(), class_1799.field_8037));
        class_2586.loadItems(tag, items);
        for (int i = 0; i < items.size(); i++) inventory.method_5447(i, items.get(i));
        inventory.field_7545 = tag.method_10550("SelectedItemSlot");
    }

    // ---- ticking ----

    @Override
    public void method_5773() {
        super.method_5773();
        cooldowns.tick();
        if (method_5805() && !method_7325()) {
            for (class_1542 item : method_37908().method_8390(class_1542.class, method_5829().method_1009(1.0, 0.5, 1.0), e -> !e.method_31481())) {
                item.playerTouch(this);
            }
        }
    }

    public enum class_1658 {
        field_7531 // the stand-in's one refusal: the bed cannot be used now
    }
}
