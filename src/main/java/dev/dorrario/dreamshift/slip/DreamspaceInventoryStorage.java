/*
 * Stores pending inventory snapshots per player UUID as saved data held by the overworld under
 * SAVE_ID, so a snapshot survives a restart and is reached the same way from any dimension. get
 * loads the data or creates it, while load and method_75 convert between the map and a list of
 * tagged entries. put and a successful remove call method_80 after changing the map.
 * InventorySnapshot is an immutable record whose stack maps are keyed by slot index; its save and
 * load write each slot with its index and leave out empty stacks.
 */
package dev.dorrario.dreamshift.slip;

import dev.dorrario.dreamshift.Dreamshift;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_1799;
import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

/**
 * Location-independent storage for the inventory that should return with a player.
 */
final class DreamspaceInventoryStorage extends class_18 {
    /**
     * SAVE_ID names the stored data; if it changes, snapshots saved under the old name are no
     * longer read.
     */
    private static final String SAVE_ID = "dreamshift_normal_inventory_snapshots";
    private static final String ENTRIES_KEY = "entries";
    private static final String UUID_KEY = "player_uuid";
    private static final String MAIN_KEY = "main";
    private static final String ARMOR_KEY = "armor";
    private static final String OFFHAND_KEY = "offhand";
    private static final String CARRIED_KEY = "carried";
    private static final String SLOT_KEY = "slot";
    private static final String STACK_KEY = "stack";
    private static final String REWARDS_KEY = "pending_rewards";

    /**
     * Holds at most one snapshot per player UUID; put replaces any earlier one.
     */
    private final Map<UUID, InventorySnapshot> snapshots = new HashMap<>();

    /**
     * Always goes through the overworld, whatever dimension the caller is in.
     */
    static DreamspaceInventoryStorage get(MinecraftServer server) {
        class_3218 overworld = server.method_30002();
        return overworld.method_17983().method_17924(
                DreamspaceInventoryStorage::load,
                DreamspaceInventoryStorage::new,
                SAVE_ID
        );
    }

    static DreamspaceInventoryStorage load(class_2487 tag) {
        DreamspaceInventoryStorage storage = new DreamspaceInventoryStorage();
        class_2499 entries = tag.method_10554(ENTRIES_KEY, 10);
        for (class_2520 entryTag : entries) {
            if (!(entryTag instanceof class_2487 entry)) {
                continue;
            }
            // A malformed UUID string throws IllegalArgumentException, which skips only that
            // entry; the remaining entries still load.
            try {
                UUID playerId = UUID.fromString(entry.method_10558(UUID_KEY));
                storage.snapshots.put(playerId, InventorySnapshot.load(entry));
            } catch (IllegalArgumentException exception) {
                Dreamshift.LOGGER.warn("Skipping invalid Dreamshift inventory snapshot in saved data.", exception);
            }
        }
        return storage;
    }

    Optional<InventorySnapshot> get(UUID playerId) {
        return Optional.ofNullable(snapshots.get(playerId));
    }

    boolean has(UUID playerId) {
        return snapshots.containsKey(playerId);
    }

    void put(UUID playerId, InventorySnapshot snapshot) {
        snapshots.put(playerId, snapshot);
        method_80();
    }

    void remove(UUID playerId) {
        // Calls method_80 only when an entry was actually removed; removing an unknown id changes
        // nothing.
        if (snapshots.remove(playerId) != null) {
            method_80();
        }
    }

    /**
     * Writes each snapshot's tag with the UUID added as a string; this is the inverse of load.
     */
    @Override
    public class_2487 method_75(class_2487 tag) {
        class_2499 entries = new class_2499();
        for (Map.Entry<UUID, InventorySnapshot> mapEntry : snapshots.entrySet()) {
            class_2487 entry = mapEntry.getValue().save();
            entry.method_10582(UUID_KEY, mapEntry.getKey().toString());
            entries.add(entry);
        }
        tag.method_10566(ENTRIES_KEY, entries);
        return tag;
    }

    /**
     * A deep-copied reality inventory captured when Dreamspace is entered.
     */
    record InventorySnapshot(
            Map<Integer, class_1799> main,
            Map<Integer, class_1799> armor,
            Map<Integer, class_1799> offhand,
            class_1799 carried,
            List<class_1799> pendingRewards
    ) {
        /**
         * A missing carried tag becomes the empty stack field_8037, which matches save leaving out
         * an empty carried stack.
         */
        static InventorySnapshot load(class_2487 tag) {
            return new InventorySnapshot(
                    loadStacks(tag.method_10554(MAIN_KEY, 10)),
                    loadStacks(tag.method_10554(ARMOR_KEY, 10)),
                    loadStacks(tag.method_10554(OFFHAND_KEY, 10)),
                    tag.method_10573(CARRIED_KEY, 10)
                            ? class_1799.method_7915(tag.method_10562(CARRIED_KEY))
                            : class_1799.field_8037,
                    loadRewardStacks(tag.method_10554(REWARDS_KEY, 10))
            );
        }

        /**
         * Copies the reward and returns a new record with an immutable reward list; the original
         * record and its list stay as they were.
         */
        InventorySnapshot withPendingReward(class_1799 reward) {
            List<class_1799> rewards = new ArrayList<>(pendingRewards);
            rewards.add(reward.method_7972());
            return new InventorySnapshot(main, armor, offhand, carried, List.copyOf(rewards));
        }

        /**
         * An empty carried stack and empty rewards are not written, and load reads them back as
         * the empty stack and no reward.
         */
        class_2487 save() {
            class_2487 tag = new class_2487();
            tag.method_10566(MAIN_KEY, saveStacks(main));
            tag.method_10566(ARMOR_KEY, saveStacks(armor));
            tag.method_10566(OFFHAND_KEY, saveStacks(offhand));
            if (!carried.method_7960()) {
                tag.method_10566(CARRIED_KEY, carried.method_7953(new class_2487()));
            }
            class_2499 rewards = new class_2499();
            for (class_1799 reward : pendingRewards) {
                if (!reward.method_7960()) {
                    rewards.add(reward.method_7953(new class_2487()));
                }
            }
            tag.method_10566(REWARDS_KEY, rewards);
            return tag;
        }

        private static List<class_1799> loadRewardStacks(class_2499 list) {
            List<class_1799> rewards = new ArrayList<>();
            for (class_2520 raw : list) {
                if (raw instanceof class_2487 stackTag) {
                    class_1799 stack = class_1799.method_7915(stackTag);
                    if (!stack.method_7960()) {
                        rewards.add(stack);
                    }
                }
            }
            // Returned as an immutable list, like the lists built by capture and
            // withPendingReward.
            return List.copyOf(rewards);
        }

        private static Map<Integer, class_1799> loadStacks(class_2499 list) {
            Map<Integer, class_1799> stacks = new HashMap<>();
            for (class_2520 entryTag : list) {
                if (!(entryTag instanceof class_2487 entry)) {
                    continue;
                }
                class_1799 stack = class_1799.method_7915(entry.method_10562(STACK_KEY));
                if (!stack.method_7960()) {
                    // If two entries share a slot index, the one read last is kept.
                    stacks.put(entry.method_10550(SLOT_KEY), stack);
                }
            }
            return stacks;
        }

        /**
         * Entries follow HashMap order, which means nothing; the stored slot key is what restores
         * each position.
         */
        private static class_2499 saveStacks(Map<Integer, class_1799> stacks) {
            class_2499 list = new class_2499();
            for (Map.Entry<Integer, class_1799> mapEntry : stacks.entrySet()) {
                class_1799 stack = mapEntry.getValue();
                if (stack.method_7960()) {
                    continue;
                }
                class_2487 entry = new class_2487();
                entry.method_10569(SLOT_KEY, mapEntry.getKey());
                entry.method_10566(STACK_KEY, stack.method_7953(new class_2487()));
                list.add(entry);
            }
            return list;
        }
    }
}
