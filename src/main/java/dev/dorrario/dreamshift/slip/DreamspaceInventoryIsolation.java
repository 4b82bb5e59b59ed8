/*
 * Moves a player's reality inventory into a per-player snapshot when Dreamspace is entered and
 * puts it back when they leave. prepareDreamspaceInventory copies the three inventory lists and
 * the carried stack into DreamspaceInventoryStorage, keyed by player UUID, and then empties the
 * player. restoreNormalInventory applies that snapshot and deletes it. While a snapshot is
 * pending, queuePersistentReward adds copied stacks to it, and apply inserts them after the
 * restore. init must run once so the join, clone and dimension-change listeners exist; without
 * them, leaving Dreamspace by changing dimension restores nothing.
 */
package dev.dorrario.dreamshift.slip;

import dev.architectury.event.events.common.PlayerEvent;
import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.world.DreamspaceDimensions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_3222;
import net.minecraft.class_5321;

/**
 * Keeps Dreamspace inventory lifecycle separate from reality's inventory.
 */
public final class DreamspaceInventoryIsolation {
    private DreamspaceInventoryIsolation() {
    }

    /**
     * Registers the three listeners. Without this call, a pending snapshot is only restored
     * through an explicit restoreNormalInventory call.
     */
    public static void init() {
        PlayerEvent.PLAYER_JOIN.register(DreamspaceInventoryIsolation::onPlayerJoin);
        PlayerEvent.PLAYER_CLONE.register(DreamspaceInventoryIsolation::onPlayerClone);
        PlayerEvent.CHANGE_DIMENSION.register(DreamspaceInventoryIsolation::onChangeDimension);
    }

    /**
     * Preserves but does not overwrite an existing normal-world snapshot, then empties the inventory.
     */
    public static void prepareDreamspaceInventory(class_3222 player) {
        // An existing snapshot is kept because it was captured on an earlier entry. Overwriting it
        // with the inventory the player holds now would replace the reality items with whatever
        // they currently carry.
        DreamspaceInventoryStorage storage = DreamspaceInventoryStorage.get(player.method_5682());
        if (!storage.has(player.method_5667())) {
            storage.put(player.method_5667(), capture(player));
        } else {
            Dreamshift.LOGGER.warn(
                    "Keeping existing normal inventory snapshot for {} instead of overwriting it.",
                    player.method_7334().getName()
            );
        }
        // The inventory is cleared in both branches, so the player always enters with nothing
        // carried, even when the old snapshot was kept.
        clearCarriedInventory(player);
    }

    /**
     * Applies the snapshot before removing it, so if apply throws, the snapshot stays stored and
     * can be applied again later.
     */
    public static void restoreNormalInventory(class_3222 player) {
        DreamspaceInventoryStorage storage = DreamspaceInventoryStorage.get(player.method_5682());
        Optional<DreamspaceInventoryStorage.InventorySnapshot> snapshot = storage.get(player.method_5667());
        // With no snapshot, nothing is cleared or replaced; the player keeps whatever they hold
        // now.
        if (snapshot.isEmpty()) {
            Dreamshift.LOGGER.warn(
                    "No normal inventory snapshot was available when {} left Dreamspace; keeping their current inventory intact.",
                    player.method_7334().getName()
            );
            return;
        }

        apply(player, snapshot.get());
        storage.remove(player.method_5667());
    }

    public static boolean hasNormalInventorySnapshot(class_3222 player) {
        return DreamspaceInventoryStorage.get(player.method_5682()).has(player.method_5667());
    }

    /**
     * Returns false for an empty stack or when no snapshot is pending. Otherwise the reward is
     * appended to the stored snapshot and handed out when apply runs. Example: calls with 3 and
     * then 5 of an item leave pendingRewards holding two stacks, inserted in that order.
     */
    public static boolean queuePersistentReward(class_3222 player, class_1799 reward) {
        if (reward.method_7960()) {
            return false;
        }

        DreamspaceInventoryStorage storage = DreamspaceInventoryStorage.get(player.method_5682());
        Optional<DreamspaceInventoryStorage.InventorySnapshot> snapshot = storage.get(player.method_5667());
        if (snapshot.isEmpty()) {
            Dreamshift.LOGGER.warn(
                    "Could not queue persistent Dreamspace reward for {}: no normal inventory snapshot.",
                    player.method_7334().getName()
            );
            return false;
        }

        // The record is immutable, so put stores a new snapshot built by withPendingReward; put
        // also calls method_80 on the storage.
        storage.put(player.method_5667(), snapshot.get().withPendingReward(reward));
        return true;
    }

    /**
     * Only logs; a player found in Dreamspace without a snapshot gets no inventory change here.
     */
    private static void onPlayerJoin(class_3222 player) {
        if (!DreamspaceDimensions.isDreamspaceDimension(player.method_51469().method_27983())) {
            return;
        }

        DreamspaceInventoryStorage storage = DreamspaceInventoryStorage.get(player.method_5682());
        if (!storage.has(player.method_5667())) {
            Dreamshift.LOGGER.warn(
                    "{} logged in inside Dreamspace without a normal inventory snapshot.",
                    player.method_7334().getName()
            );
        }
    }

    /**
     * Acts when the old object was in Dreamspace or when a snapshot is still pending for the new
     * one; either condition is enough. The work itself is done by
     * RealitySlipManager.returnAfterDreamspaceRespawn, and this method only logs its boolean
     * result.
     */
    private static void onPlayerClone(class_3222 oldPlayer, class_3222 newPlayer, boolean wonGame) {
        // A respawned player is a new player object, so the saved return is applied to that new object.
        if (!RealitySlipManager.isInDreamspace(oldPlayer) && !hasNormalInventorySnapshot(newPlayer)) {
            return;
        }

        // A false result is logged as a warning and is not retried.
        boolean returned = RealitySlipManager.returnAfterDreamspaceRespawn(newPlayer);
        if (returned) {
            Dreamshift.LOGGER.debug(
                    "Restored {} to their saved reality position after respawning from Dreamspace.",
                    newPlayer.method_7334().getName()
            );
        } else {
            Dreamshift.LOGGER.warn(
                    "Restored normal inventory for {} after Dreamspace respawn, but their saved return position could not be used.",
                    newPlayer.method_7334().getName()
            );
        }
    }

    /**
     * from may be null, so it is tested before the Dreamspace check. A move between two Dreamspace
     * dimensions keeps the snapshot pending.
     */
    private static void onChangeDimension(
            class_3222 player,
            class_5321<class_1937> from,
            class_5321<class_1937> to
    ) {
        // Leaving Dreamspace by any route restores the saved inventory if it is still pending.
        if (from != null
                && DreamspaceDimensions.isDreamspaceDimension(from)
                && !DreamspaceDimensions.isDreamspaceDimension(to)
                && hasNormalInventorySnapshot(player)) {
            restoreNormalInventory(player);
        }
    }

    /**
     * Takes copies of every stack, so later edits to the live inventory do not reach the snapshot.
     * pendingRewards starts as an empty immutable list.
     */
    private static DreamspaceInventoryStorage.InventorySnapshot capture(class_3222 player) {
        class_1661 inventory = player.method_31548();
        return new DreamspaceInventoryStorage.InventorySnapshot(
                copyIndexedStacks(inventory.field_7547),
                copyIndexedStacks(inventory.field_7548),
                copyIndexedStacks(inventory.field_7544),
                player.field_7512.method_34255().method_7972(),
                List.of()
        );
    }

    /**
     * Keys are list positions, and empty slots are skipped, so the map stays sparse. Example:
     * [sword, empty, bread] gives {0: sword copy, 2: bread copy}.
     */
    private static Map<Integer, class_1799> copyIndexedStacks(Iterable<class_1799> stacks) {
        Map<Integer, class_1799> copy = new HashMap<>();
        int slot = 0;
        for (class_1799 stack : stacks) {
            if (!stack.method_7960()) {
                copy.put(slot, stack.method_7972());
            }
            slot++;
        }
        return copy;
    }

    /**
     * Clears first so that slots missing from the sparse maps end up empty instead of keeping
     * Dreamspace items.
     */
    private static void apply(class_3222 player, DreamspaceInventoryStorage.InventorySnapshot snapshot) {
        clearCarriedInventory(player);
        restoreIndexedStacks(player.method_31548().field_7547, snapshot.main());
        restoreIndexedStacks(player.method_31548().field_7548, snapshot.armor());
        restoreIndexedStacks(player.method_31548().field_7544, snapshot.offhand());
        player.field_7512.method_34254(snapshot.carried().method_7972());
        // Each reward is copied before insertion, so the snapshot's own stacks stay untouched. The
        // insert may empty the copy, and only a non-empty remainder is passed to method_7328.
        for (class_1799 pending : snapshot.pendingRewards()) {
            class_1799 reward = pending.method_7972();
            player.method_31548().method_7394(reward);
            if (!reward.method_7960()) {
                player.method_7328(reward, false);
            }
        }
        markChanged(player);
    }

    private static void restoreIndexedStacks(
            List<class_1799> target,
            Map<Integer, class_1799> source
    ) {
        for (Map.Entry<Integer, class_1799> entry : source.entrySet()) {
            int slot = entry.getKey();
            // Indices outside the target list are ignored, so a snapshot holding a higher slot
            // than this list has does not throw.
            if (slot >= 0 && slot < target.size()) {
                target.set(slot, entry.getValue().method_7972());
            }
        }
    }

    private static void clearCarriedInventory(class_3222 player) {
        player.method_31548().method_5448();
        player.field_7512.method_34254(class_1799.field_8037);
        markChanged(player);
    }

    /**
     * Called after each bulk change in this class; it flags the inventory and both fields,
     * field_7498 and field_7512, as changed.
     */
    private static void markChanged(class_3222 player) {
        player.method_31548().method_5431();
        player.field_7498.method_7623();
        player.field_7512.method_7623();
    }
}
