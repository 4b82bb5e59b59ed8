/*
 * Declares the mod's block entries and matching block-item entries as lazy suppliers on two
 * deferred registers under the "dreamshift" namespace, and submits them when init runs. Each item
 * supplier looks up its block through the block's RegistrySupplier, so an item can only be built
 * once its block exists. For that reason init submits blocks before items. Callers must run init
 * before calling get() on any of these fields.
 */
package dev.dorrario.dreamshift.registry;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;
import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.block.CutoutBlock;

import net.minecraft.class_1747;
import net.minecraft.class_1765;
import net.minecraft.class_1792;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2323;
import net.minecraft.class_2498;
import net.minecraft.class_2960;
import net.minecraft.class_3620;
import net.minecraft.class_4970;
import net.minecraft.class_7924;
import net.minecraft.class_8177;

public final class ModBlocks {
    /**
     * Shared by the door block and its item so both register under the same id. It is declared
     * above them because static fields initialize in textual order and the register calls below
     * read it.
     */
    private static final class_2960 PALE_OAK_DOOR_ID = Dreamshift.id("pale_oak_door");
    private static final DeferredRegister<class_2248> BLOCKS =
            DeferredRegister.create("dreamshift", class_7924.field_41254);
    private static final DeferredRegister<class_1792> ITEMS =
            DeferredRegister.create("dreamshift", class_7924.field_41197);

    /**
     * The settings chain runs only when the supplier is invoked during registration, not when the
     * class loads.
     */
    public static final RegistrySupplier<class_2248> CUTOUT =
            BLOCKS.register(
                    "cutout",
                    () ->
                            new CutoutBlock(
                                    class_4970.class_2251.method_9637()
                                            .method_31710(class_3620.field_15996)
                                            .method_9632(0.5F)
                                            .method_9626(class_2498.field_11547)
                                            .method_22488()));
    /**
     * Uses the same "cutout" path as the block but in the item registry, so the two ids do not
     * clash. CUTOUT.get() sits inside the lambda so the block lookup waits until the item is
     * built.
     */
    public static final RegistrySupplier<class_1792> CUTOUT_ITEM =
            ITEMS.register(
                    "cutout",
                    () -> new class_1747(CUTOUT.get(), new class_1792.class_1793()));

    public static final RegistrySupplier<class_2323> PALE_OAK_DOOR =
            BLOCKS.register(
                    PALE_OAK_DOOR_ID,
                    () ->
                            new class_2323(
                                    class_4970.class_2251.method_9630(class_2246.field_10149),
                                    class_8177.field_42823));
    public static final RegistrySupplier<class_1792> PALE_OAK_DOOR_ITEM =
            ITEMS.register(
                    PALE_OAK_DOOR_ID,
                    () -> new class_1765(PALE_OAK_DOOR.get(), new class_1792.class_1793()));

    private ModBlocks() {
    }

    /**
     * Order matters here: ITEMS.register() submits suppliers that call CUTOUT.get() and
     * PALE_OAK_DOOR.get(), and those need the block entries registered first.
     */
    public static void init() {
        BLOCKS.register();
        ITEMS.register();
    }
}
