/*
 * Builds a familiarity score for each chunk and counts each player's dreamspace visits, keeping
 * both in saved data. Per-chunk data lives in a Storage fetched from each level and is fed by two
 * paths. onServerTick samples every online player's current chunk at a fixed interval, and block
 * break and place events add interaction weight to the block's chunk. Dreamspace visit counts are
 * read and written only through the Storage of the server's method_30002. The static maps hold
 * per-player sampling state in memory only and are cleared when a player quits or the server
 * stops.
 */
package dev.dorrario.dreamshift.slippage;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.BlockEvent;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.dorrario.dreamshift.config.DreamshiftConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_18;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

public final class FamiliarityTracker {
    private static int tickCounter;
    private static boolean initialized;
    private static final Map<UUID, Long> LAST_SAMPLE_GAME_TIME = new HashMap<>();
    private static final Map<UUID, Long> LAST_CHUNK_KEY = new HashMap<>();

    private FamiliarityTracker() {
    }

    public static void init() {
        // The flag makes repeated init calls harmless; without it, each call would register every
        // listener again and each break would count more than once.
        if (initialized) {
            return;
        }
        initialized = true;

        TickEvent.SERVER_POST.register(FamiliarityTracker::onServerTick);
        // Blocks a player breaks or places count as interactions in their chunk.
        BlockEvent.BREAK.register((level, pos, state, player, xp) -> {
            recordInteraction(player, pos, 1);
            return EventResult.pass();
        });
        BlockEvent.PLACE.register((level, pos, state, placer) -> {
            // Only placers that are class_3222 instances count; any other placer leaves no record.
            if (placer instanceof class_3222 player) {
                recordInteraction(player, pos, 1);
            }
            return EventResult.pass();
        });

        PlayerEvent.PLAYER_QUIT.register(player -> {
            LAST_SAMPLE_GAME_TIME.remove(player.method_5667());
            LAST_CHUNK_KEY.remove(player.method_5667());
        });

        LifecycleEvent.SERVER_STOPPING.register(server -> {
            LAST_SAMPLE_GAME_TIME.clear();
            LAST_CHUNK_KEY.clear();
        });
    }

    /**
     * Returns null when the chunk has never been sampled or touched, since Storage.get does not
     * create an entry.
     */
    public static FamiliarityData get(class_3218 level, class_1923 chunkPos) {
        Storage storage = Storage.get(level);
        return storage.get(chunkPos);
    }

    public static boolean isFamiliar(class_3218 level, class_1923 chunkPos) {
        FamiliarityData data = get(level, chunkPos);
        // A chunk with no data is never familiar; otherwise its score must reach
        // familiarityThreshold.
        return data != null && data.score() >= DreamshiftConfig.get().familiarityThreshold;
    }

    public static void recordDreamspaceVisit(class_3222 player, class_2960 dreamspaceId) {
        if (dreamspaceId == null) {
            return;
        }

        // Dreamspace visits are stored once per server, in the overworld's saved data.
        Storage storage = Storage.get(player.method_5682().method_30002());
        storage.recordDreamspaceVisit(player.method_5667(), dreamspaceId);
    }

    public static int dreamspaceVisits(MinecraftServer server, UUID playerId, class_2960 dreamspaceId) {
        return Storage.get(server.method_30002()).dreamspaceVisits(playerId, dreamspaceId);
    }

    public static DreamspaceStatus dreamspaceStatus(MinecraftServer server, UUID playerId, class_2960 dreamspaceId) {
        int visits = dreamspaceVisits(server, playerId, dreamspaceId);
        // 0 visits gives MISSING, 1 or 2 gives RECORDED, and 3 or more gives FAMILIAR; the cut-off
        // of 3 is fixed here rather than read from config.
        if (visits <= 0) {
            return DreamspaceStatus.MISSING;
        }
        return visits >= 3 ? DreamspaceStatus.FAMILIAR : DreamspaceStatus.RECORDED;
    }

    /**
     * Credits weight to the chunk holding pos in the player's own level, creating the chunk's
     * entry if needed, and adds the player to that chunk's playersSeen set; addInteractionWeight
     * counts the weight as at least 1.
     */
    public static void recordInteraction(class_3222 player, class_2338 pos, int weight) {
        if (!DreamshiftConfig.get().enableFamiliarityTracking) {
            return;
        }

        class_3218 level = player.method_51469();
        class_1923 chunkPos = new class_1923(pos);
        Storage storage = Storage.get(level);
        FamiliarityData data = storage.getOrCreate(chunkPos);
        data.addInteractionWeight(weight);
        data.touchPlayer(player);
        // Called after each change, as sample and recordDreamspaceVisit also do.
        storage.method_80();
    }

    private static void onServerTick(MinecraftServer server) {
        if (!DreamshiftConfig.get().enableFamiliarityTracking) {
            return;
        }

        int interval = DreamshiftConfig.get().familiaritySampleIntervalTicks;
        // One counter is shared by all players, so everyone is sampled on the same tick: with an
        // interval of 100, the hundredth call samples and resets the counter to 0. The counter
        // does not advance while tracking is disabled.
        tickCounter++;
        if (tickCounter < interval) {
            return;
        }
        tickCounter = 0;

        for (class_3222 player : server.method_3760().method_14571()) {
            sample(player);
        }
    }

    private static void sample(class_3222 player) {
        class_3218 level = player.method_51469();
        class_1923 chunkPos = new class_1923(player.method_24515());
        long gameTime = level.method_8510();
        UUID playerId = player.method_5667();

        Storage storage = Storage.get(level);
        FamiliarityData data = storage.getOrCreate(chunkPos);
        data.touchPlayer(player);
        // Each sample credits the whole interval as presence in this chunk, whether or not the
        // player spent all of it here.
        data.addPresenceTicks(DreamshiftConfig.get().familiaritySampleIntervalTicks);

        // A visit is only counted when the player has entered a different chunk since the last sample.
        Long lastChunkKey = LAST_CHUNK_KEY.get(playerId);
        long currentChunkKey = chunkPos.method_8324();
        // The boxed Long is unboxed for the != because the other side is a primitive, so equal
        // keys compare by value. A null entry, meaning the player's first sample after joining or
        // after the map was cleared at server stop, always counts as a visit.
        if (lastChunkKey == null || lastChunkKey != currentChunkKey) {
            data.recordVisit(gameTime);
            LAST_CHUNK_KEY.put(playerId, currentChunkKey);
        }

        LAST_SAMPLE_GAME_TIME.put(playerId, gameTime);
        storage.method_80();
    }

    /**
     * Returns null when the server has no level for dimensionKey or the chunk has no data.
     */
    public static FamiliarityData get(MinecraftServer server, class_5321<class_1937> dimensionKey, class_1923 chunkPos) {
        class_3218 level = server.method_3847(dimensionKey);
        if (level == null) {
            return null;
        }
        return Storage.get(level).get(chunkPos);
    }

    /**
     * Scans the server's levels for one whose key id equals dimensionId; returns null when none
     * matches or the chunk has no data.
     */
    public static FamiliarityData get(MinecraftServer server, class_2960 dimensionId, class_1923 chunkPos) {
        for (class_3218 level : server.method_3738()) {
            if (level.method_27983().method_29177().equals(dimensionId)) {
                return Storage.get(level).get(chunkPos);
            }
        }
        return null;
    }

    /**
     * Saved data for one level, holding chunk entries keyed by the chunk position's method_8324
     * plus dreamspace visit counts per player and id. load and method_75 must use the same tag
     * keys for the data to round-trip.
     */
    public static final class Storage extends class_18 {
        private static final String SAVE_ID = "dreamshift_familiarity";
        private static final String ENTRIES_KEY = "entries";
        private static final String DREAMSPACE_VISITS_KEY = "dreamspace_visits";

        private final Map<Long, FamiliarityData> byChunk = new HashMap<>();
        private final Map<UUID, Map<class_2960, Integer>> dreamspaceVisits = new HashMap<>();

        public static Storage get(class_3218 level) {
            // Passes load, the constructor and SAVE_ID, so saved data is read through load and an
            // empty Storage is created when none exists.
            return level.method_17983().method_17924(Storage::load, Storage::new, SAVE_ID);
        }

        public static Storage load(class_2487 tag) {
            Storage storage = new Storage();
            // Non-compound elements are skipped, and each entry's chunk key is read from the same
            // tag that fromTag reads.
            class_2499 list = tag.method_10554(ENTRIES_KEY, 10);
            for (class_2520 entry : list) {
                if (entry instanceof class_2487 entryTag) {
                    long chunkKey = entryTag.method_10537("chunk");
                    FamiliarityData data = FamiliarityData.fromTag(entryTag);
                    storage.byChunk.put(chunkKey, data);
                }
            }

            class_2499 visitPlayers = tag.method_10554(DREAMSPACE_VISITS_KEY, 10);
            for (class_2520 rawPlayer : visitPlayers) {
                if (rawPlayer instanceof class_2487 playerTag && playerTag.method_25928("player")) {
                    Map<class_2960, Integer> visits = new HashMap<>();
                    for (class_2520 rawVisit : playerTag.method_10554("worlds", 10)) {
                        if (rawVisit instanceof class_2487 visitTag) {
                            // Worlds whose id gives null from method_12829, or whose count is 0 or
                            // less, are dropped; a player left with no worlds gets no map at all,
                            // so dreamspaceVisits reads 0 for them.
                            class_2960 worldId = class_2960.method_12829(visitTag.method_10558("id"));
                            if (worldId != null && visitTag.method_10550("count") > 0) {
                                visits.put(worldId, visitTag.method_10550("count"));
                            }
                        }
                    }
                    if (!visits.isEmpty()) {
                        storage.dreamspaceVisits.put(playerTag.method_25926("player"), visits);
                    }
                }
            }
            return storage;
        }

        public FamiliarityData get(class_1923 chunkPos) {
            return byChunk.get(chunkPos.method_8324());
        }

        public FamiliarityData getOrCreate(class_1923 chunkPos) {
            return byChunk.computeIfAbsent(chunkPos.method_8324(), k -> new FamiliarityData());
        }

        /**
         * Iterates the live entry set, so removing through this iterator also removes that chunk's
         * data from storage.
         */
        public Iterator<Map.Entry<Long, FamiliarityData>> iterator() {
            return byChunk.entrySet().iterator();
        }

        void recordDreamspaceVisit(UUID playerId, class_2960 dreamspaceId) {
            Map<class_2960, Integer> visits = dreamspaceVisits.computeIfAbsent(playerId, ignored -> new HashMap<>());
            // A new id starts at 1, and each later visit adds 1.
            visits.merge(dreamspaceId, 1, (left, right) -> Math.min(Integer.MAX_VALUE, left + right));
            method_80();
        }

        int dreamspaceVisits(UUID playerId, class_2960 dreamspaceId) {
            // Reads 0 when the player or the id has no entry, without creating one.
            return dreamspaceVisits.getOrDefault(playerId, Map.of()).getOrDefault(dreamspaceId, 0);
        }

        /**
         * Writes byChunk as a list of data tags, each with its chunk key added under "chunk", and
         * dreamspaceVisits as a list of player tags, each holding a worlds list of id and count,
         * matching what load reads.
         */
        @Override
        public class_2487 method_75(class_2487 tag) {
            class_2499 list = new class_2499();
            for (Map.Entry<Long, FamiliarityData> entry : byChunk.entrySet()) {
                class_2487 entryTag = entry.getValue().toTag();
                entryTag.method_10544("chunk", entry.getKey());
                list.add(entryTag);
            }
            tag.method_10566(ENTRIES_KEY, list);

            class_2499 visitPlayers = new class_2499();
            for (Map.Entry<UUID, Map<class_2960, Integer>> playerEntry : dreamspaceVisits.entrySet()) {
                class_2487 playerTag = new class_2487();
                playerTag.method_25927("player", playerEntry.getKey());
                class_2499 worlds = new class_2499();
                for (Map.Entry<class_2960, Integer> visit : playerEntry.getValue().entrySet()) {
                    class_2487 visitTag = new class_2487();
                    visitTag.method_10582("id", visit.getKey().toString());
                    visitTag.method_10569("count", visit.getValue());
                    worlds.add(visitTag);
                }
                playerTag.method_10566("worlds", worlds);
                visitPlayers.add(playerTag);
            }
            tag.method_10566(DREAMSPACE_VISITS_KEY, visitPlayers);
            return tag;
        }
    }

    /**
     * Status shown for a player's dreamspace record; displayText differs from the constant's name
     * only for MISSING.
     */
    public enum DreamspaceStatus {
        MISSING("ENTRY MISSING"),
        RECORDED("RECORDED"),
        FAMILIAR("FAMILIAR");

        private final String displayText;

        DreamspaceStatus(String displayText) {
            this.displayText = displayText;
        }

        public String displayText() {
            return displayText;
        }
    }

    /**
     * Per-chunk counters that score combines; playersSeen returns the set itself, so callers can
     * change it.
     */
    public static final class FamiliarityData {
        private static final int PRESENCE_TICKS_PER_POINT = 200;

        private int visits;
        private long totalPresenceTicks;
        private long lastVisitedGameTime;
        private final Set<UUID> playersSeen = new HashSet<>();
        private int interactionWeight;

        public int visits() {
            return visits;
        }

        public long totalPresenceTicks() {
            return totalPresenceTicks;
        }

        public long lastVisitedGameTime() {
            return lastVisitedGameTime;
        }

        public Set<UUID> playersSeen() {
            return playersSeen;
        }

        public int interactionWeight() {
            return interactionWeight;
        }

        public int score() {
            // Presence earns one point per 200 ticks, capped at Integer.MAX_VALUE: 5 visits, 1,000
            // presence ticks and interaction weight 3 give 5 + 5 + 3 = 13.
            int presenceWeight = (int) Math.min((long) Integer.MAX_VALUE, totalPresenceTicks / PRESENCE_TICKS_PER_POINT);
            return visits + presenceWeight + interactionWeight;
        }

        void recordVisit(long gameTime) {
            visits++;
            lastVisitedGameTime = gameTime;
        }

        void addPresenceTicks(int ticks) {
            // Negative tick counts add nothing.
            totalPresenceTicks += Math.max(0, ticks);
        }

        void touchPlayer(class_3222 player) {
            playersSeen.add(player.method_5667());
        }

        void addInteractionWeight(int weight) {
            // A weight of 0 or less still adds 1, so every recorded interaction raises the score.
            interactionWeight = Math.max(0, interactionWeight + Math.max(1, weight));
        }

        class_2487 toTag() {
            class_2487 tag = new class_2487();
            tag.method_10569("visits", visits);
            tag.method_10544("presence", totalPresenceTicks);
            tag.method_10544("lastVisited", lastVisitedGameTime);
            tag.method_10569("interactions", interactionWeight);
            class_2499 list = new class_2499();
            for (UUID id : playersSeen) {
                class_2487 p = new class_2487();
                p.method_25927("id", id);
                list.add(p);
            }
            tag.method_10566("players", list);
            return tag;
        }

        static FamiliarityData fromTag(class_2487 tag) {
            FamiliarityData data = new FamiliarityData();
            data.visits = tag.method_10550("visits");
            data.totalPresenceTicks = tag.method_10537("presence");
            data.lastVisitedGameTime = tag.method_10537("lastVisited");
            data.interactionWeight = tag.method_10550("interactions");
            // Player entries without an id are skipped, and the tag keys here match the ones toTag
            // writes.
            class_2499 list = tag.method_10554("players", 10);
            for (class_2520 entry : list) {
                if (entry instanceof class_2487 entryTag && entryTag.method_25928("id")) {
                    data.playersSeen.add(entryTag.method_25926("id"));
                }
            }
            return data;
        }
    }
}
