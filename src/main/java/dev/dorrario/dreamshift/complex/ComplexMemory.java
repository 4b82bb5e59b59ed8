/*
 * Wires game events into behaviour tracking: init registers listeners once, each listener narrows
 * to server players and forwards to a record method, and every listener that returns a result
 * passes, so gameplay is not altered. Each record method does nothing while complex memory is off
 * in the config. Block placement and breaking go through mutate, which updates both the
 * server-wide profile and the heatmap of the player's current level; other actions touch only the
 * profile. Every write marks the touched storage dirty so it gets saved.
 */
package dev.dorrario.dreamshift.complex;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.BlockEvent;
import dev.architectury.event.events.common.EntityEvent;
import dev.architectury.event.events.common.InteractionEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.dorrario.dreamshift.config.DreamshiftConfig;

import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.class_1799;
import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

/** Event registration and accessors for player profiles plus world heatmaps. */
public final class ComplexMemory {
    private static boolean initialized;

    private ComplexMemory() {
    }

    public static void init() {
        // The static flag makes repeated init calls harmless, so listeners are never registered
        // twice.
        if (initialized) return;
        initialized = true;
        ObservationSampler.init();

        BlockEvent.BREAK.register((level, pos, state, player, xp) -> {
            recordBlockBroken(player, pos, state, player.method_6047());
            return EventResult.pass();
        });
        BlockEvent.PLACE.register((level, pos, state, placer) -> {
            // Placements by non-player entities are ignored.
            if (placer instanceof class_3222 player) recordBlockPlaced(player, pos, state);
            return EventResult.pass();
        });
        PlayerEvent.ATTACK_ENTITY.register((player, level, target, hand, hit) -> {
            if (player instanceof class_3222 serverPlayer) {
                recordCombat(serverPlayer, serverPlayer.method_5998(hand));
            }
            return EventResult.pass();
        });
        EntityEvent.LIVING_HURT.register((entity, source, amount) -> {
            // Fires for any damage a server player takes, whatever the source or amount.
            if (entity instanceof class_3222 player) recordDamageTaken(player);
            return EventResult.pass();
        });
        PlayerEvent.CRAFT_ITEM.register((player, crafted, inventory) -> {
            // Crafting and smelting both feed recordCraft with the resulting stack.
            if (player instanceof class_3222 serverPlayer) recordCraft(serverPlayer, crafted);
        });
        PlayerEvent.SMELT_ITEM.register((player, smelted) -> {
            if (player instanceof class_3222 serverPlayer) recordCraft(serverPlayer, smelted);
        });
        PlayerEvent.OPEN_MENU.register((player, menu) -> {
            if (player instanceof class_3222 serverPlayer) recordContainerUse(serverPlayer);
        });
        InteractionEvent.RIGHT_CLICK_BLOCK.register((player, hand, pos, direction) -> {
            if (player instanceof class_3222 serverPlayer) {
                recordInteraction(serverPlayer, serverPlayer.method_5998(hand));
            }
            return EventResult.pass();
        });
    }

    public static void recordBlockPlaced(class_3222 player, class_2338 pos, class_2680 state) {
        if (!enabled()) return;
        class_2960 blockId = class_7923.field_41175.method_10221(state.method_26204());
        mutate(player, pos, profile -> profile.recordBlockPlaced(blockId), true);
    }

    public static void recordBlockBroken(
            class_3222 player,
            class_2338 pos,
            class_2680 state,
            class_1799 heldTool
    ) {
        if (!enabled()) return;
        // An empty hand records a null tool id rather than the empty item's id.
        class_2960 toolId = heldTool.method_7960()
                ? null
                : class_7923.field_41178.method_10221(heldTool.method_7909());
        class_2960 blockId = class_7923.field_41175.method_10221(state.method_26204());
        // Ore detection is a substring test on the block id's path, so any block whose path
        // contains ore counts.
        boolean ore = blockId != null && blockId.method_12832().contains("ore");
        // False as the placement flag marks this heatmap record as not a placement.
        mutate(player, pos, profile -> profile.recordBlockBroken(toolId, ore), false);
    }

    public static void recordCombat(class_3222 player, class_1799 weapon) {
        if (!enabled()) return;
        class_2960 weaponId = weapon.method_7960()
                ? null
                : class_7923.field_41178.method_10221(weapon.method_7909());
        profile(player, value -> value.recordCombat(weaponId));
    }

    public static void recordDamageTaken(class_3222 player) {
        if (enabled()) profile(player, PlayerBehavioralProfile::recordDamageTaken);
    }

    public static void recordSleep(class_3222 player) {
        if (enabled()) profile(player, PlayerBehavioralProfile::recordSleep);
    }

    public static void recordContainerUse(class_3222 player) {
        if (enabled()) profile(player, PlayerBehavioralProfile::recordContainerUse);
    }

    public static void recordCraft(class_3222 player, class_1799 stack) {
        if (!enabled()) return;
        class_2960 itemId = stack.method_7960()
                ? null
                : class_7923.field_41178.method_10221(stack.method_7909());
        profile(player, value -> value.recordCraft(itemId));
    }

    public static void recordInteraction(class_3222 player, class_1799 stack) {
        if (!enabled()) return;
        class_2960 itemId = stack.method_7960()
                ? null
                : class_7923.field_41178.method_10221(stack.method_7909());
        profile(player, value -> value.recordInteraction(itemId));
    }

    public static PlayerBehavioralProfile profile(class_3222 player) {
        // Returns the live, mutable profile, creating it if absent; unlike the record methods it
        // ignores the enabled flag and does not mark the storage dirty.
        return ComplexProfileStorage.get(player.method_5682()).getOrCreate(player.method_5667());
    }

    public static Optional<ProfileSnapshot> snapshot(class_3222 player) {
        // Empty when memory is off or the player has no profile yet; find is used, so no profile
        // is created here.
        if (!enabled()) return Optional.empty();
        return ComplexProfileStorage.get(player.method_5682()).find(player.method_5667())
                .map(profile -> new ProfileSnapshot(
                        profile.observationSamples(),
                        profile.sprintRatio(),
                        profile.activityRatio(),
                        profile.interactionDensity(),
                        profile.chunkVisits(),
                        profile.blocksPlaced(),
                        profile.blocksBroken(),
                        Map.copyOf(profile.scores())
                ));
    }

    /** Read-only copy of a player's profile. */
    public record ProfileSnapshot(
            long observationSamples,
            double sprintRatio,
            double activityRatio,
            double interactionDensity,
            long chunkVisits,
            long blocksPlaced,
            long blocksBroken,
            Map<PlayerBehavioralProfile.Tendency, Integer> tendencies
    ) {
        /**
         * Twenty samples is the minimum for the profile to count as meaningful.
         */
        public boolean hasUsefulHistory() {
            return observationSamples >= 20;
        }
    }

    private static void mutate(
            class_3222 player,
            class_2338 pos,
            Consumer<PlayerBehavioralProfile> action,
            boolean placement
    ) {
        profile(player, action);
        // Heat goes to the storage of the player's current level, not to a level passed in by the
        // event.
        ComplexHeatmapStorage storage = ComplexHeatmapStorage.get(player.method_51469());
        storage.getOrCreate(new class_1923(pos)).recordModification(
                player.method_5667(),
                placement,
                player.method_51469().method_8510(),
                pos.method_10264()
        );
        // Trimming after each insert keeps the chunk count at or below the configured limit.
        storage.trimToLimit();
        // Marks the heatmap dirty so the change is written on the next save; the profile was
        // already marked inside profile.
        storage.method_80();
    }

    private static void profile(class_3222 player, Consumer<PlayerBehavioralProfile> action) {
        ComplexProfileStorage storage = ComplexProfileStorage.get(player.method_5682());
        action.accept(storage.getOrCreate(player.method_5667()));
        // Marking dirty after the action means every profile change made through this path is
        // saved.
        storage.method_80();
    }

    private static boolean enabled() {
        return DreamshiftConfig.get().enableComplexMemory;
    }
}
