/*
 * Accumulates activity counters for one chunk: presence samples and block edits raise visit,
 * dwell, edit and placement totals, a weighted sum of block Y levels, and per-player heat held to
 * eight players. heat() and regionScore() weigh the same counters differently, and
 * representativeY() turns the Y sums into a mean. save() and load() round-trip all counters
 * through a tag, keeping the hottest eight players.
 */
package dev.dorrario.dreamshift.complex;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_2487;
import net.minecraft.class_2499;

public final class MemoryHeatmap {
    private static final int MAX_PLAYER_AFFINITIES = 8;
    private long visits;
    private long presenceTicks;
    private long modifications;
    private long placements;
    /**
     * Only moves forward, since each update takes the max with the incoming game time.
     */
    private long lastTouchedGameTime;
    private long sampledYTotal;
    private long sampledYWeight;
    private final Map<UUID, Long> playerHeat = new HashMap<>();

    /**
     * Negative ticks add no dwell, yet the Y weight and the heat stay at least 1: ticks 40 with a
     * visit give heat 2 + 10 = 12, and ticks 10 without one give 1.
     */
    public void recordPresence(UUID playerId, int ticks, boolean visit, long gameTime, int blockY) {
        presenceTicks += Math.max(0, ticks);
        if (visit) visits++;
        lastTouchedGameTime = Math.max(lastTouchedGameTime, gameTime);
        addSampledY(blockY, Math.max(1, ticks));
        addPlayerHeat(playerId, Math.max(1L, ticks / 20L) + (visit ? 10L : 0L));
    }

    /**
     * A placement counts in both modifications and placements, so it feeds two terms of each
     * score.
     */
    public void recordModification(UUID playerId, boolean placement, long gameTime, int blockY) {
        modifications++;
        if (placement) placements++;
        lastTouchedGameTime = Math.max(lastTouchedGameTime, gameTime);
        addSampledY(blockY, placement ? 40 : 25);
        addPlayerHeat(playerId, placement ? 18L : 12L);
    }

    /**
     * E.g. 2 visits, 400 ticks and 3 edits including 1 placement give 24 + 20 + 36 + 8 = 88, while
     * regionScore() gives 40 + 40 + 45 + 18 = 143 for the same counters.
     */
    public long heat() {
        return visits * 12L + presenceTicks / 20L + modifications * 12L + placements * 8L;
    }

    public long regionScore() {
        long dwell = presenceTicks / 20L;
        return visits * 20L + dwell * 2L + modifications * 15L + placements * 18L;
    }

    public long playerHeat(UUID playerId) {
        return playerHeat.getOrDefault(playerId, 0L);
    }

    public Map<UUID, Long> playerContributions() {
        return java.util.Map.copyOf(playerHeat);
    }

    /**
     * Returns 64 before any sample, otherwise a rounded weighted mean; e.g. Y 10 at weight 40 and
     * Y 70 at weight 20 give 1800 / 60 = 30.
     */
    public int representativeY() {
        return sampledYWeight == 0L ? 64 : (int) Math.round((double) sampledYTotal / sampledYWeight);
    }

    public long visits() {
        return visits;
    }

    public long presenceTicks() {
        return presenceTicks;
    }

    public long modifications() {
        return modifications;
    }

    public long placements() {
        return placements;
    }

    public long lastTouchedGameTime() {
        return lastTouchedGameTime;
    }

    public class_2487 save() {
        class_2487 tag = new class_2487();
        tag.method_10544("Visits", visits);
        tag.method_10544("PresenceTicks", presenceTicks);
        tag.method_10544("Modifications", modifications);
        tag.method_10544("Placements", placements);
        tag.method_10544("LastTouched", lastTouchedGameTime);
        tag.method_10544("SampledYTotal", sampledYTotal);
        tag.method_10544("SampledYWeight", sampledYWeight);
        class_2499 affinities = new class_2499();
        playerHeat.entrySet().stream()
            .sorted(Map.Entry.<UUID, Long>comparingByValue().reversed())
            .limit(MAX_PLAYER_AFFINITIES)
            .forEach(entry -> {
                class_2487 affinity = new class_2487();
                affinity.method_25927("Player", entry.getKey());
                affinity.method_10544("Heat", entry.getValue());
                affinities.add(affinity);
            });
        tag.method_10566("PlayerHeat", affinities);
        return tag;
    }

    public static MemoryHeatmap load(class_2487 tag) {
        MemoryHeatmap heatmap = new MemoryHeatmap();
        heatmap.visits = nonNegative(tag.method_10537("Visits"));
        heatmap.presenceTicks = nonNegative(tag.method_10537("PresenceTicks"));
        heatmap.modifications = nonNegative(tag.method_10537("Modifications"));
        heatmap.placements = nonNegative(tag.method_10537("Placements"));
        heatmap.lastTouchedGameTime = nonNegative(tag.method_10537("LastTouched"));
        // Left unclamped because Y levels, and so their weighted sum, can be negative.
        heatmap.sampledYTotal = tag.method_10537("SampledYTotal");
        heatmap.sampledYWeight = nonNegative(tag.method_10537("SampledYWeight"));
        // 10 is the compound tag type id
        class_2499 affinities = tag.method_10554("PlayerHeat", 10);
        Map<UUID, Long> loadedContributions = new HashMap<>();
        for (int index = 0; index < affinities.size(); index++) {
            class_2487 affinity = affinities.method_10602(index);
            // Entries without a player id are skipped, repeated ids are summed, and then only the
            // top eight are kept.
            if (affinity.method_25928("Player")) {
                loadedContributions.merge(affinity.method_25926("Player"), nonNegative(affinity.method_10537("Heat")), Long::sum);
            }
        }
        loadedContributions.entrySet().stream()
            .sorted(Map.Entry.<UUID, Long>comparingByValue().reversed())
            .limit(MAX_PLAYER_AFFINITIES)
            .forEach(entry -> heatmap.playerHeat.put(entry.getKey(), entry.getValue()));
        return heatmap;
    }

    /**
     * The map holds at most eight before the merge, so dropping the single lowest entry restores
     * the cap; that entry may be the player just added, and ties drop an unspecified one.
     */
    private void addPlayerHeat(UUID playerId, long amount) {
        playerHeat.merge(playerId, amount, Long::sum);
        if (playerHeat.size() <= MAX_PLAYER_AFFINITIES) return;
        UUID coldest = playerHeat.entrySet().stream()
            .min(Map.Entry.comparingByValue())
            .map(Map.Entry::getKey)
            .orElse(null);
        if (coldest != null) playerHeat.remove(coldest);
    }

    private void addSampledY(int blockY, int weight) {
        int safeWeight = Math.max(1, weight);
        // Widened to long before multiplying so the product cannot overflow int.
        sampledYTotal += (long) blockY * safeWeight;
        sampledYWeight += safeWeight;
    }

    private static long nonNegative(long value) {
        return Math.max(0L, value);
    }
}
