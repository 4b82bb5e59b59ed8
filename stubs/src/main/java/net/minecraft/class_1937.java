// Stand-in for Minecraft's Level (intermediary class_1937): block states, block entities, entities, time and weather.
package net.minecraft;

import dev.architectury.event.events.common.EntityEvent;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

public abstract class class_1937 implements class_4538 {
    /** OVERWORLD */
    public static final class_5321<class_1937> field_25179 = class_5321.method_29179(class_7924.field_41223, new class_2960("minecraft", "overworld"));
    /** NETHER */
    public static final class_5321<class_1937> field_25180 = class_5321.method_29179(class_7924.field_41223, new class_2960("minecraft", "the_nether"));
    // Chunks within this many chunks of a player count as loaded.
    private static final int PLAYER_CHUNK_RADIUS = 10;

    /** isClientSide */
    public final boolean field_9236;
    /** random */
    public final class_5819 field_9229;
    private final class_5321<class_1937> dimension;
    private final class_2874 dimensionType;
    private final Map<Long, class_2680> blocks = new HashMap<>();
    private final Map<Long, class_2586> blockEntities = new HashMap<>();
    protected final Map<UUID, class_1297> entities = new LinkedHashMap<>();
    protected final LongOpenHashSet loadedChunks = new LongOpenHashSet();
    private final class_2784 worldBorder = new class_2784();
    protected long gameTime;
    protected long dayTime;
    private float rainLevel;
    private float thunderLevel;

    protected class_1937(class_5321<class_1937> dimension, class_2874 dimensionType, boolean clientSide, long seed) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.field_9236 = clientSide;
        this.field_9229 = class_5819.method_43049(seed);
    }

    /** isClientSide */
    public boolean method_8608() { return field_9236; }

    /** dimension */
    public class_5321<class_1937> method_27983() { return dimension; }

    // host-side: the dimension type this level was made with.
    public class_2874 dimensionType() { return dimensionType; }

    /** getWorldBorder */
    public class_2784 method_8621() { return worldBorder; }

    /** getGameTime */
    public long method_8510() { return gameTime; }

    /** getDayTime */
    public long method_8532() { return dayTime; }

    /** getRandom */
    public class_5819 method_8409() { return field_9229; }

    @Override public int method_31607() { return dimensionType.minY(); }

    @Override public int method_31600() { return dimensionType.minY() + dimensionType.height(); }

    // ---- blocks ----

    @Override public class_2680 method_8320(class_2338 pos) {
        class_2680 state = blocks.get(pos.method_10063());
        return state != null ? state : class_2246.field_10124.method_9564();
    }

    @Override public class_2586 method_8321(class_2338 pos) { return blockEntities.get(pos.method_10063()); }

    /** setBlock: stores the state (flags only steer updates the stand-in doesn't send); false when nothing changed. */
    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        long key = pos.method_10063();
        class_2680 old = method_8320(pos);
        if (old == state) return false;
        if (state.method_26215()) blocks.remove(key); else blocks.put(key, state);
        loadedChunks.add(class_1923.method_8331(pos.method_10263() >> 4, pos.method_10260() >> 4));
        if (old.method_26204() != state.method_26204()) blockEntities.remove(key);
        if (state.method_26204().hasBlockEntity() && !blockEntities.containsKey(key)) {
            method_8438(state.method_26204().newBlockEntity(pos.method_10062(), state));
        }
        return true;
    }

    /** setBlockAndUpdate */
    public boolean method_8501(class_2338 pos, class_2680 state) { return method_8652(pos, state, 3); }

    /** destroyBlock: turns the block to air; the mod never asks for drops, so none are made. */
    public boolean method_22352(class_2338 pos, boolean dropBlock) {
        if (method_8320(pos).method_26215()) return false;
        return method_8652(pos, class_2246.field_10124.method_9564(), 3);
    }

    /** setBlockEntity */
    public void method_8438(class_2586 blockEntity) {
        blockEntity.method_31662(this);
        blockEntities.put(blockEntity.method_11016().method_10063(), blockEntity);
    }

    @Override public int method_8624(class_2902.class_2903 type, int x, int z) {
        // The heightmap type is ignored in this stub: a block counts if it has a collision shape
        // or a fluid, unlike Minecraft, where each type has its own test.
        for (int y = method_31600() - 1; y >= method_31607(); y--) {
            class_2338 pos = new class_2338(x, y, z);
            class_2680 state = method_8320(pos);
            if (!state.method_26215() && (!state.method_26220(this, pos).method_1110() || !state.method_26227().method_15769())) return y + 1;
        }
        return method_31607();
    }

    @Override public boolean method_8587(class_1297 entity, class_238 box) {
        for (class_2338 pos : blocksIn(box)) {
            for (class_238 part : method_8320(pos).method_26220(this, pos).method_1090()) {
                if (part.method_989(pos.method_10263(), pos.method_10264(), pos.method_10260()).method_994(box)) return false;
            }
        }
        return true;
    }

    @Override public boolean method_22345(class_238 box) {
        for (class_2338 pos : blocksIn(box)) if (!method_8320(pos).method_26227().method_15769()) return true;
        return false;
    }

    private static Iterable<class_2338> blocksIn(class_238 box) {
        return class_2338.method_10097(
                new class_2338((int) Math.floor(box.field_1323), (int) Math.floor(box.field_1322), (int) Math.floor(box.field_1321)),
                new class_2338((int) Math.floor(box.field_1320 - 1.0E-7), (int) Math.floor(box.field_1325 - 1.0E-7), (int) Math.floor(box.field_1324 - 1.0E-7)));
    }

    // ---- chunks: loaded when something asked for them or a player is near ----

    @Override public boolean method_22340(class_2338 pos) {
        int cx = pos.method_10263() >> 4, cz = pos.method_10260() >> 4;
        if (loadedChunks.contains(class_1923.method_8331(cx, cz))) return true;
        for (class_1297 entity : entities.values()) {
            if (entity instanceof class_1657 player
                    && Math.abs((player.method_24515().method_10263() >> 4) - cx) <= PLAYER_CHUNK_RADIUS
                    && Math.abs((player.method_24515().method_10260() >> 4) - cz) <= PLAYER_CHUNK_RADIUS) return true;
        }
        return false;
    }

    /** isLoaded */
    public boolean method_8477(class_2338 pos) { return method_22340(pos); }

    /** getChunkAt: loads the chunk holding pos (callers only use the effect). */
    public void method_8500(class_2338 pos) { loadChunk(pos.method_10263() >> 4, pos.method_10260() >> 4); }

    /** getChunk: loads the chunk holding pos (callers only use the effect). */
    public void method_22350(class_2338 pos) { method_8500(pos); }

    // host-side: marks a chunk loaded (chunk generation is left out: unset blocks stay air).
    public void loadChunk(int chunkX, int chunkZ) { loadedChunks.add(class_1923.method_8331(chunkX, chunkZ)); }

    // ---- entities ----

    /** addFreshEntity: puts the entity in this level unless Architectury's ADD event cancels it or its UUID is taken. */
    public boolean method_8649(class_1297 entity) {
        if (entity.method_31481() || entities.containsKey(entity.method_5667())) return false;
        if (EntityEvent.ADD.invoker().add(entity, this).isFalse()) return false;
        entity.setLevel(this);
        entities.put(entity.method_5667(), entity);
        return true;
    }

    // host-side: takes an entity out of this level (discarded, killed or teleported away).
    public void removeEntity(class_1297 entity) { entities.remove(entity.method_5667(), entity); }

    /** getEntitiesOfClass */
    public <T extends class_1297> List<T> method_18467(Class<T> type, class_238 box) { return method_8390(type, box, e -> true); }

    /** getEntitiesOfClass with a filter */
    public <T extends class_1297> List<T> method_8390(Class<T> type, class_238 box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (class_1297 entity : List.copyOf(entities.values())) {
            if (type.isInstance(entity) && entity.method_5829().method_994(box) && filter.test(type.cast(entity))) found.add(type.cast(entity));
        }
        return found;
    }

    /** getNearestPlayer to an entity, within distance (negative: any distance). */
    public class_1657 method_18460(class_1297 entity, double distance) {
        // Spectators count as nearest players in this stub, unlike Minecraft, whose overload
        // leaves them out.
        return method_8604(entity.method_23317(), entity.method_23318(), entity.method_23321(), distance, e -> true);
    }

    /** getNearestPlayer to a point, within distance (negative: any distance), among players passing the filter. */
    public class_1657 method_8604(double x, double y, double z, double distance, Predicate<class_1297> filter) {
        class_1657 nearest = null;
        double best = -1;
        for (class_1297 entity : entities.values()) {
            if (!(entity instanceof class_1657 player) || !filter.test(player)) continue;
            double d = player.method_5649(x, y, z);
            if ((distance < 0 || d < distance * distance) && (best < 0 || d < best)) {
                best = d;
                nearest = player;
            }
        }
        return nearest;
    }

    // ---- weather ----

    /** isRaining */
    public boolean method_8419() { return rainLevel > 0.2F; }

    /** getRainLevel */
    public float method_8430(float partialTick) { return rainLevel; }

    /** getThunderLevel */
    public float method_8478(float partialTick) { return thunderLevel * rainLevel; }

    /** setRainLevel */
    public void method_8519(float level) { rainLevel = Math.max(0, Math.min(1, level)); }

    /** setThunderLevel */
    public void method_8496(float level) { thunderLevel = Math.max(0, Math.min(1, level)); }

    // ---- sounds: the sound engine's work is left out, so playing records nothing ----

    /** playSound at a block */
    public void method_8396(class_1657 except, class_2338 pos, class_3414 sound, class_3419 source, float volume, float pitch) {
    }

    /** playSound at a point */
    public void method_43128(class_1657 except, double x, double y, double z, class_3414 sound, class_3419 source, float volume, float pitch) {
    }
}
