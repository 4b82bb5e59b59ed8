/*
 * Keeps one heat record per chunk of a level, keyed by the chunk's packed long coordinate, and
 * saves them as a list of Chunk/Memory compound entries. Callers record activity through
 * getOrCreate, then trimToLimit drops the coldest chunks once the configured maximum is passed.
 * Read methods turn raw heat into a 0..1 scale, and getHottestRegions floods across edge-adjacent
 * chunks whose region score reaches the threshold to build regions. getRegion, regionContaining
 * and selectRegion each rebuild the full region list on every call.
 */
package dev.dorrario.dreamshift.complex;

import dev.dorrario.dreamshift.config.DreamshiftConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_18;
import net.minecraft.class_1923;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_3218;
import net.minecraft.class_3532;
import net.minecraft.class_5819;

/** Saved data holding per-chunk memory heatmaps. */
public final class ComplexHeatmapStorage extends class_18 {
    private static final String SAVE_ID = "dreamshift_complex_heatmap";
    private static final String ENTRIES_KEY = "Chunks";

    /** Minimum region score for a chunk to take part in a hot region. */
    private static final long HOT_CHUNK_THRESHOLD = 180L;

    private final Map<Long, MemoryHeatmap> byChunk = new HashMap<>();

    /**
     * One store per level, fetched from that level's data storage; load runs when saved data
     * exists, otherwise the no-arg constructor starts it empty.
     */
    public static ComplexHeatmapStorage get(class_3218 level) {
        return level.method_17983().method_17924(
                ComplexHeatmapStorage::load,
                ComplexHeatmapStorage::new,
                SAVE_ID
        );
    }

    public MemoryHeatmap get(class_1923 pos) {
        return byChunk.get(pos.method_8324());
    }

    public MemoryHeatmap getOrCreate(class_1923 pos) {
        return byChunk.computeIfAbsent(pos.method_8324(), ignored -> new MemoryHeatmap());
    }

    /** Evicts the coldest chunks beyond the configured limit. */
    public void trimToLimit() {
        evictIfNeeded();
    }

    public double getHeat(class_1923 pos) {
        MemoryHeatmap heatmap = get(pos);
        return heatmap == null ? 0.0 : normalized(heatmap.heat());
    }

    public double getPlayerAffinity(UUID playerId, class_1923 pos) {
        MemoryHeatmap heatmap = get(pos);
        // Same 0..1 scale as getHeat, but over only the given player's share of the chunk's heat.
        return heatmap == null ? 0.0 : normalized(heatmap.playerHeat(playerId));
    }

    public long totalHeat() {
        return byChunk.values().stream().mapToLong(MemoryHeatmap::heat).sum();
    }

    public int rememberedChunkCount() {
        return byChunk.size();
    }

    /** Groups connected hot chunks into regions, hottest first. */
    public List<RememberedRegion> getHottestRegions(int limit) {
        if (limit <= 0) return List.of();
        Set<Long> candidates = new HashSet<>();
        // Only chunks at or above the threshold can seed or join a region, so a cooler chunk
        // between two hot areas splits them into separate regions.
        byChunk.forEach((key, heatmap) -> {
            if (heatmap.regionScore() >= HOT_CHUNK_THRESHOLD) candidates.add(key);
        });
        List<RememberedRegion> regions = new ArrayList<>();
        while (!candidates.isEmpty()) {
            // Each outer pass takes an arbitrary remaining candidate and floods its four-neighbour
            // component breadth-first; addNeighbor removes chunks from candidates as it queues
            // them, so every hot chunk lands in exactly one region.
            long start = candidates.iterator().next();
            candidates.remove(start);
            ArrayDeque<Long> queue = new ArrayDeque<>();
            queue.add(start);
            int minX = class_1923.method_8325(start);
            int maxX = minX;
            int minZ = class_1923.method_8332(start);
            int maxZ = minZ;
            long totalHeat = 0;
            int observationCount = 0;
            long representativePacked = start;
            // Starting below any possible score makes the first visited chunk the representative;
            // a later chunk replaces it only with a strictly higher score, so ties keep the
            // earlier one.
            long bestRepresentative = Long.MIN_VALUE;
            long weightedY = 0;
            long weight = 0;
            List<Long> chunks = new ArrayList<>();
            Map<UUID, Long> playerHeat = new HashMap<>();
            while (!queue.isEmpty()) {
                long current = queue.removeFirst();
                int cx = class_1923.method_8325(current);
                int cz = class_1923.method_8332(current);
                MemoryHeatmap cell = byChunk.get(current);
                if (cell == null) continue;
                minX = Math.min(minX, cx);
                maxX = Math.max(maxX, cx);
                minZ = Math.min(minZ, cz);
                maxZ = Math.max(maxZ, cz);
                long regionScore = cell.regionScore();
                totalHeat += regionScore;
                observationCount++;
                chunks.add(current);
                if (regionScore > bestRepresentative) {
                    bestRepresentative = regionScore;
                    representativePacked = current;
                }
                // Weights are floored at 1 so a zero or negative score still counts toward the
                // average height. Example: score 200 at Y 70 and score 600 at Y 30 give (14000 +
                // 18000) / 800 = 40.
                long itemWeight = Math.max(1L, regionScore);
                weightedY += (long) cell.representativeY() * itemWeight;
                weight += itemWeight;
                // Contributions are summed per player across the region and kept on the region
                // along with the dominant player picked from them.
                cell.playerContributions().forEach((player, amount) ->
                        playerHeat.merge(player, amount, Long::sum));
                addNeighbor(candidates, queue, cx + 1, cz);
                addNeighbor(candidates, queue, cx - 1, cz);
                addNeighbor(candidates, queue, cx, cz + 1);
                addNeighbor(candidates, queue, cx, cz - 1);
            }
            // The player with the largest summed contribution, or null when no chunk in the region
            // recorded any.
            UUID dominant = playerHeat.entrySet().stream()
                    .max(Map.Entry.comparingByValue())
                    .map(Map.Entry::getKey)
                    .orElse(null);
            // Integer division gives the mean region score per chunk before normalising: scores
            // 200 and 301 average to 250.
            double heat = normalized(totalHeat / Math.max(1, observationCount));
            // Confidence scales heat by a factor that grows with chunk count: one chunk gives 0.72
            // + ln 2 / 8 ≈ 0.807, and from nine chunks on the 0.28 cap is reached, so confidence
            // equals heat.
            double confidence = class_3532.method_15350(
                    heat * (0.72 + Math.min(0.28, Math.log1p(observationCount) / 8.0)),
                    0.0,
                    1.0
            );
            regions.add(new RememberedRegion(
                    stableRegionId(chunks),
                    new class_1923(minX, minZ),
                    new class_1923(maxX, maxZ),
                    new class_1923(class_1923.method_8325(representativePacked),
                            class_1923.method_8332(representativePacked)),
                    weight == 0 ? 64 : (int) Math.round(weightedY / (double) weight),
                    heat,
                    confidence,
                    totalHeat,
                    observationCount,
                    dominant,
                    new HashSet<>(chunks),
                    playerHeat
            ));
        }
        // Regions are built in hash-set order, so this descending sort by summed score is what
        // makes the order meaningful before the limit cuts it.
        return regions.stream()
                .sorted(Comparator.comparingLong(RememberedRegion::totalHeat).reversed())
                .limit(limit)
                .toList();
    }

    public Optional<RememberedRegion> getRegion(String regionId) {
        if (regionId == null || regionId.isBlank()) return Optional.empty();
        // Ids come from the member chunk set, so a lookup only succeeds while that exact set of
        // hot chunks still forms the region; case is ignored.
        return getHottestRegions(Integer.MAX_VALUE).stream()
                .filter(region -> region.id().equalsIgnoreCase(regionId))
                .findFirst();
    }

    public Optional<RememberedRegion> regionContaining(class_1923 chunk) {
        // When several regions report containing the chunk, the one with the highest total score
        // wins.
        return getHottestRegions(Integer.MAX_VALUE).stream()
                .filter(region -> region.contains(chunk))
                .max(Comparator.comparingLong(RememberedRegion::totalHeat));
    }

    public Optional<RememberedRegion> selectRegion(class_5819 random, UUID playerBias, boolean uniform) {
        List<RememberedRegion> regions = getHottestRegions(Integer.MAX_VALUE);
        if (regions.isEmpty()) return Optional.empty();
        if (uniform) return Optional.of(regions.get(random.method_43048(regions.size())));
        double total = regions.stream().mapToDouble(region -> region.selectionWeight(playerBias)).sum();
        // Roulette selection: with weights 3 and 1 the total is 4; a roll of 3.5 leaves 0.5 after
        // the first and -0.5 after the second, so the second region is chosen. An all-zero total
        // makes the roll 0 and picks the first.
        double roll = random.method_43058() * total;
        for (RememberedRegion region : regions) {
            roll -= region.selectionWeight(playerBias);
            if (roll <= 0) return Optional.of(region);
        }
        // Reached only if floating-point rounding leaves the roll just above zero after the last
        // subtraction.
        return Optional.of(regions.get(regions.size() - 1));
    }

    public static ComplexHeatmapStorage load(class_2487 tag) {
        ComplexHeatmapStorage storage = new ComplexHeatmapStorage();
        class_2499 entries = tag.method_10554(ENTRIES_KEY, 10);
        for (class_2520 base : entries) {
            if (base instanceof class_2487 entry) {
                storage.byChunk.put(entry.method_10537("Chunk"), MemoryHeatmap.load(entry.method_10562("Memory")));
            }
        }
        // Trimming here makes the loaded map respect the limit currently in the config.
        storage.evictIfNeeded();
        return storage;
    }

    @Override
    public class_2487 method_75(class_2487 tag) {
        class_2499 entries = new class_2499();
        byChunk.forEach((key, heatmap) -> {
            class_2487 entry = new class_2487();
            entry.method_10544("Chunk", key);
            entry.method_10566("Memory", heatmap.save());
            entries.add(entry);
        });
        tag.method_10566(ENTRIES_KEY, entries);
        return tag;
    }

    private void evictIfNeeded() {
        int limit = DreamshiftConfig.get().complexMaxRememberedChunks;
        // Removes one chunk per pass and rescans every entry each time; a limit of zero or less
        // empties the map.
        while (byChunk.size() > limit) {
            // Coldest means least raw heat, with ties broken by the earliest last-touched game
            // time.
            Long coldest = byChunk.entrySet().stream()
                    .min(Comparator
                            .comparingLong((Map.Entry<Long, MemoryHeatmap> entry) -> entry.getValue().heat())
                            .thenComparingLong(entry -> entry.getValue().lastTouchedGameTime()))
                    .map(Map.Entry::getKey)
                    .orElse(null);
            if (coldest == null) return;
            byChunk.remove(coldest);
        }
    }

    private static void addNeighbor(Set<Long> candidates, ArrayDeque<Long> queue, int x, int z) {
        long packed = class_1923.method_8331(x, z);
        // Set.remove returning true both tests membership and marks the chunk visited, so no chunk
        // is queued twice.
        if (candidates.remove(packed)) queue.addLast(packed);
    }

    private static String stableRegionId(List<Long> chunkKeys) {
        // Sorting first makes the id independent of flood order; note that it sorts the caller's
        // list in place.
        chunkKeys.sort(Long::compare);
        long hash = 7640891576956012809L;
        for (long key : chunkKeys) {
            hash ^= key + -7046029254386353131L + (hash << 6) + (hash >>> 2);
        }
        return "r_" + Long.toUnsignedString(hash, 36);
    }

    /** Logarithmic compression of heat into the range 0..1. */
    private static double normalized(long heat) {
        // ln(1 + heat) / ln 2500: heat 0 maps to 0, heat 49 to 0.5, and 2499 or more to 1;
        // negative heat counts as 0.
        return class_3532.method_15350(Math.log1p(Math.max(0L, heat)) / Math.log(2500.0), 0.0, 1.0);
    }
}
