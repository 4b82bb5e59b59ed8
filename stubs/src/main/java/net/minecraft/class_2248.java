// Stand-in for Minecraft's Block (intermediary class_2248): only what Dreamshift calls.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

public class class_2248 extends class_4970 {
    // Every state of this block, keyed by its property values, so equal states are one object.
    private final Map<Map<class_2769<?>, Comparable<?>>, class_2680> states = new HashMap<>();
    private class_2680 defaultState;
    private BiFunction<class_2338, class_2680, ? extends class_2586> blockEntityFactory;
    private String menuTitle;
    private MenuFactory menuFactory;

    public class_2248(class_4970.class_2251 properties) {
        super(properties);
        this.defaultState = stateFor(Map.of());
    }

    public final class_2680 method_9564() { return defaultState; } // defaultBlockState

    protected final void method_9590(class_2680 state) { defaultState = state; } // registerDefaultState

    // host-side: the interned state with these property values; subclasses build their default state with it.
    final class_2680 stateFor(Map<class_2769<?>, Comparable<?>> values) {
        return states.computeIfAbsent(Map.copyOf(values), v -> new class_2680(this, v));
    }

    // host-side: tag membership as the block registry's tags hold it (filled from data packs by the host).
    boolean isInTag(class_6862<class_2248> tag) {
        return class_7923.field_41175.tagged(tag).contains(this);
    }

    // host-side: blocks that carry a block entity (an EntityBlock in the game) give a factory for it.
    class_2248 withBlockEntity(BiFunction<class_2338, class_2680, ? extends class_2586> factory) {
        blockEntityFactory = factory;
        return this;
    }

    // host-side: whether this block has a block entity, and a new one for a placed state (the level calls it).
    public boolean hasBlockEntity() { return blockEntityFactory != null; }

    public class_2586 newBlockEntity(class_2338 pos, class_2680 state) {
        if (blockEntityFactory == null) throw new IllegalStateException(this + " has no block entity");
        return blockEntityFactory.apply(pos, state);
    }

    // host-side: blocks that open a menu when used (a crafting table, a furnace) give its title and how to make it
    // for the player and the block's entity; the factory answers null when there is nothing to show.
    class_2248 withMenu(String title, MenuFactory factory) {
        menuTitle = title;
        menuFactory = factory;
        return this;
    }

    interface MenuFactory { class_1703 create(int containerId, class_1661 inventory, class_2586 blockEntity); }

    // use: a block with a menu opens it on the server (the client only swings); other blocks as their behaviour has it.
    @Override
    public class_1269 method_9534(class_2680 state, class_1937 level, class_2338 pos, class_1657 player, class_1268 hand, class_3965 hit) {
        if (menuFactory == null) return super.method_9534(state, level, pos, player, hand, hit);
        if (level.method_8608()) return class_1269.field_5812;
        class_3222 serverPlayer = (class_3222) player;
        class_1703 menu = menuFactory.create(serverPlayer.nextContainerCounter(), player.method_31548(), level.method_8321(pos));
        if (menu == null) return class_1269.field_5811;
        serverPlayer.openMenu(menu, class_2561.method_43470(menuTitle));
        return class_1269.field_21466;
    }

    @Override public String toString() {
        class_2960 id = class_7923.field_41175.method_10221(this);
        return "Block{" + (id == null ? "unregistered" : id) + "}";
    }
}
