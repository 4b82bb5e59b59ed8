// Stand-in for Minecraft's Blocks (intermediary class_2246): only what Dreamshift calls.
package net.minecraft;

// Each constant is registered under its vanilla id in the block registry when this class loads.
public class class_2246 {
    public static final class_2248 field_10124 = register("air", new class_2248(props().air().method_9626(class_2498.field_44608)));
    public static final class_2248 field_9987 = register("bedrock", new class_2248(props().strength(-1.0F, 3600000.0F)));
    /**
     * A plain block here, so this sand never falls, unlike the game's sand.
     */
    public static final class_2248 field_10102 = register("sand", new class_2248(props().method_9632(0.5F).method_9626(class_2498.field_11526)));
    public static final class_2248 field_10467 = register("smooth_sandstone", new class_2248(props().strength(2.0F, 6.0F)));
    public static final class_2248 field_10250 = register("yellow_terracotta", new class_2248(props().strength(1.25F, 4.2F)));
    public static final class_2248 field_10166 = register("bone_block", new class_2248(props().method_9632(2.0F)));
    public static final class_2248 field_10360 = register("smooth_stone", new class_2248(props().strength(2.0F, 6.0F)));
    public static final class_2248 field_10458 = register("black_concrete", new class_2248(props().method_9632(1.8F)));
    public static final class_2248 field_10161 = register("oak_planks", new class_2248(wood().strength(2.0F, 3.0F)));
    /**
     * Both stairs here take the oak planks state as their base, where the game uses birch and dark
     * oak planks.
     */
    public static final class_2248 field_9994 = register("birch_stairs", new class_2510(field_10161.method_9564(), wood().strength(2.0F, 3.0F)));
    public static final class_2248 field_10039 = register("dark_oak_stairs", new class_2510(field_10161.method_9564(), wood().strength(2.0F, 3.0F)));
    public static final class_2248 field_10149 = register("oak_door", new class_2323(wood().method_9632(3.0F), class_8177.field_42823));
    public static final class_2248 field_22103 = register("warped_door", new class_2323(wood().method_9632(3.0F), class_8177.field_42823));
    public static final class_2248 field_37566 = register("mangrove_door", new class_2323(wood().method_9632(3.0F), class_8177.field_42823));
    public static final class_2248 field_9983 = register("ladder", new class_2248(wood().method_9632(0.4F).method_22488()));
    public static final class_2248 field_9980 = register("crafting_table", new class_2248(wood().method_9632(2.5F)).withMenu("Crafting", (id, inventory, entity) -> new class_1714(id, inventory)));
    /**
     * This is always a single three-row chest: unlike the game, two neighbouring chests never join
     * into one large menu.
     */
    public static final class_2248 field_10034 = register("chest", new class_2248(wood().method_9632(2.5F)).withBlockEntity(class_2595::new)
            .withMenu("Chest", (id, inventory, entity) -> new class_1707(id, inventory, (class_2595) entity, 3)));
    public static final class_2248 field_16328 = register("barrel", new class_2248(wood().method_9632(2.5F)).withBlockEntity(class_3719::new)
            .withMenu("Barrel", (id, inventory, entity) -> new class_1707(id, inventory, (class_3719) entity, 3)));
    // A lectern opens its menu only while it holds a book.
    public static final class_2248 field_16330 = register("lectern", new class_3715(wood().method_9632(2.5F))
            .withMenu("Lectern", (id, inventory, entity) -> ((class_3722) entity).method_5438(0).method_7960() ? null : new class_3916(id, (class_3722) entity)));
    public static final class_2248 field_40276 = register("chiseled_bookshelf", new class_7714(wood().method_9632(1.5F)));
    public static final class_2248 field_10181 = register("furnace", furnace(new class_2248(props().method_9632(3.5F)), "furnace", "Furnace"));
    public static final class_2248 field_16333 = register("blast_furnace", furnace(new class_2248(props().method_9632(3.5F)), "blast_furnace", "Blast Furnace"));
    public static final class_2248 field_16334 = register("smoker", furnace(new class_2248(props().method_9632(3.5F)), "smoker", "Smoker"));
    /**
     * A plain block here, so this anvil neither falls nor opens a repair menu, unlike the game's
     * anvil.
     */
    public static final class_2248 field_10535 = register("anvil", new class_2248(props().strength(5.0F, 1200.0F)));
    public static final class_2248 field_10576 = register("iron_bars", new class_2389(props().strength(5.0F, 6.0F)));
    /**
     * These properties give no light level to the end rod, sea lantern or froglights, all of which
     * glow in the game.
     */
    public static final class_2248 field_10455 = register("end_rod", new class_2248(props().method_22488()));
    public static final class_2248 field_10174 = register("sea_lantern", new class_2248(props().method_9632(0.3F)));
    public static final class_2248 field_37572 = register("ochre_froglight", new class_2248(props().method_9632(0.3F)));
    public static final class_2248 field_37573 = register("verdant_froglight", new class_2248(props().method_9632(0.3F)));
    public static final class_2248 field_37574 = register("pearlescent_froglight", new class_2248(props().method_9632(0.3F)));

    private static class_4970.class_2251 props() { return class_4970.class_2251.method_9637(); }

    private static class_4970.class_2251 wood() { return props().method_31710(class_3620.field_15996).method_9626(class_2498.field_11547); }

    private static class_2248 furnace(class_2248 block, String id, String title) {
        return block.withBlockEntity((pos, state) -> new class_2609(new class_2960("minecraft", id), pos, state) {})
                .withMenu(title, (containerId, inventory, entity) -> new class_1720(containerId, inventory, (class_2609) entity) {});
    }

    private static <T extends class_2248> T register(String id, T block) {
        class_7923.field_41175.register(new class_2960("minecraft", id), block);
        return block;
    }
}
