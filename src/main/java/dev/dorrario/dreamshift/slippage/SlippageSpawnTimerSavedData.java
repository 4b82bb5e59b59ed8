/*
 * Holds, per player, the eligible ticks built up toward the Slippage spawn timer, always in the
 * overworld's data storage so every dimension shares one copy. advance adds ticks up to a ceiling
 * and reset drops a player's count. Both flag the data as changed only when the stored value
 * really changes. A count of zero is never kept as an entry, either in memory or after loading.
 */
package dev.dorrario.dreamshift.slippage;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

/**
 * Stores the eligible tick count of each player for the Slippage spawn timer.
 */
public final class SlippageSpawnTimerSavedData extends class_18 {
	private static final String SAVE_ID = "dreamshift_slippage_spawn_timers";
	private static final String PLAYERS_KEY = "players";
	private static final String PLAYER_KEY = "player";
	private static final String ELIGIBLE_TICKS_KEY = "eligible_ticks";

	private final Map<UUID, Integer> eligibleTicksByPlayer = new HashMap<>();

	public static SlippageSpawnTimerSavedData get(MinecraftServer server) {
		class_3218 overworld = server.method_30002();
		return overworld.method_17983().method_17924(SlippageSpawnTimerSavedData::load,
				SlippageSpawnTimerSavedData::new, SAVE_ID);
	}

	public static SlippageSpawnTimerSavedData load(class_2487 tag) {
		SlippageSpawnTimerSavedData data = new SlippageSpawnTimerSavedData();
		for (class_2520 rawEntry : tag.method_10554(PLAYERS_KEY, 10)) {
			// Entries lacking the player key are skipped. Negative stored counts clamp to zero
			// and, like zero, are not loaded.
			if (rawEntry instanceof class_2487 entry && entry.method_25928(PLAYER_KEY)) {
				int eligibleTicks = Math.max(0, entry.method_10550(ELIGIBLE_TICKS_KEY));
				if (eligibleTicks > 0) {
					data.eligibleTicksByPlayer.put(entry.method_25926(PLAYER_KEY), eligibleTicks);
				}
			}
		}
		return data;
	}

	public int eligibleTicks(UUID playerId) {
		return this.eligibleTicksByPlayer.getOrDefault(playerId, 0);
	}

	/**
	 * Negative ticks and a negative maximumTicks count as zero, and the sum is computed as a long
	 * so it cannot wrap. Example: current 90, ticks 20, maximumTicks 100 gives 110, capped to 100.
	 * A ceiling below the current count lowers it, and a ceiling of zero removes the entry and
	 * returns 0.
	 */
	public int advance(UUID playerId, int ticks, int maximumTicks) {
		int current = this.eligibleTicks(playerId);
		int ceiling = Math.max(0, maximumTicks);
		long advanced = (long) current + Math.max(0, ticks);
		int updated = (int) Math.min(ceiling, advanced);
		if (updated != current) {
			if (updated == 0) {
				this.eligibleTicksByPlayer.remove(playerId);
			} else {
				this.eligibleTicksByPlayer.put(playerId, updated);
			}
			this.method_80();
		}
		return updated;
	}

	/**
	 * Flags a change only if the player had a stored count.
	 */
	public void reset(UUID playerId) {
		if (this.eligibleTicksByPlayer.remove(playerId) != null) {
			this.method_80();
		}
	}

	@Override
	public class_2487 method_75(class_2487 tag) {
		class_2499 players = new class_2499();
		for (Map.Entry<UUID, Integer> timer : this.eligibleTicksByPlayer.entrySet()) {
			class_2487 entry = new class_2487();
			entry.method_25927(PLAYER_KEY, timer.getKey());
			entry.method_10569(ELIGIBLE_TICKS_KEY, timer.getValue());
			players.add(entry);
		}
		tag.method_10566(PLAYERS_KEY, players);
		return tag;
	}
}
