// Stand-in for Minecraft's ServerLevel (intermediary class_3218): a level of the server, with its saved data and storage.
package net.minecraft;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import net.minecraft.server.MinecraftServer;

public class class_3218 extends class_1937 implements class_5425 {
    private final MinecraftServer server;
    private final class_26 dataStorage;
    private final class_3215 chunkSource;
    private final class_4180<Object> poiManager;
    private final class_5579<class_1297> entityManager;
    private final class_5268 levelData;
    private final boolean tickTime;
    private class_2338 spawnPos;

    /**
     * A level for the stem, keeping its files in the world's folder for that dimension. It reads its clock from
     * levelData and advances it only with tickTime. The executor, progress listener, debug flag, custom spawners
     * and random sequences steer generation and spawning, which the stand-in leaves out.
     */
    public class_3218(MinecraftServer server, Executor dispatcher, class_32.class_5143 storage, class_5268 levelData,
            class_5321<class_1937> dimension, class_5363 stem, class_3949 progressListener, boolean isDebug,
            long biomeZoomSeed, List<?> customSpawners, boolean tickTime, class_8565 randomSequences) {
        super(dimension, stem.type().value(), false, biomeZoomSeed);
        this.server = server;
        this.levelData = levelData;
        this.tickTime = tickTime;
        Path folder = storage.dimensionPath(dimension);
        this.dataStorage = new class_26(folder.resolve("data").toFile());
        this.chunkSource = new class_3215(this, new class_3898(new class_4698(new class_2867())));
        this.poiManager = new class_4180<>(new class_4698(new class_2867()));
        this.entityManager = new class_5579<>(new class_5565(new class_4698(new class_2867())));
    }

    /** getServer */
    public MinecraftServer method_8503() { return server; }

    /** getDataStorage */
    public class_26 method_17983() { return dataStorage; }

    /** getChunkSource */
    public class_3215 method_14178() { return chunkSource; }

    /** getPoiManager */
    public class_4180<Object> method_19494() { return poiManager; }

    /** getStructureManager */
    public class_3485 method_14183() { return server.structureManager(); }

    /** getGameRules */
    public class_1928 method_8450() { return server.gameRules(); }

    /** getSeed */
    public long method_8412() { return server.method_27728().seed(); }

    @Override public long method_8510() { return levelData.gameTime(); }

    @Override public long method_8532() { return levelData.dayTime(); }

    @Override public class_3218 method_8410() { return this; }

    /** setDayTime */
    public void method_29199(long time) { levelData.setDayTime(time); }

    /** getSharedSpawnPos: the set spawn, else the surface at the origin. */
    public class_2338 method_43126() {
        return spawnPos != null ? spawnPos : new class_2338(0, method_8624(class_2902.class_2903.field_13203, 0, 0), 0);
    }

    // host-side (setDefaultSpawnPos)
    public void setSpawnPos(class_2338 pos) { spawnPos = pos.method_10062(); }

    /** players */
    public List<class_3222> method_18456() {
        List<class_3222> players = new ArrayList<>();
        for (class_1297 entity : entities.values()) if (entity instanceof class_3222 player) players.add(player);
        return players;
    }

    /** getEntity by UUID, null when it is not in this level. */
    public class_1297 method_14190(UUID id) { return entities.get(id); }

    /** getAllEntities */
    public Iterable<class_1297> method_27909() { return List.copyOf(entities.values()); }

    /**
     * noCollision: the entity's box meets no block shape and no other entity it collides with (callers check before
     * adding it). Only entities that can be collided with (boats, minecarts, shulkers) count; players and mobs don't.
     */
    public boolean method_17892(class_1297 entity) {
        return method_8587(entity, entity.method_5829())
                && method_8390(class_1297.class, entity.method_5829(), other -> other != entity && other.method_5805() && entity.method_30949(other)).isEmpty();
    }

    /** sendParticles: particles are only drawn by clients, so the stand-in sends nothing and reports no receivers. */
    public <T extends class_2400> int method_14199(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return 0;
    }

    /** getFreeMapId: the next map number, counted in the level's saved data. */
    public int method_17889() {
        MapIndex index = dataStorage.method_17924(MapIndex::load, MapIndex::new, "idcounts");
        index.method_80();
        return ++index.lastMap;
    }

    /** setMapData */
    public void method_17890(String id, class_22 data) {
        dataStorage.method_123(id, data);
        data.method_80();
    }

    /** save: writes the level's saved data unless saving is skipped. */
    public void method_14176(class_3536 progress, boolean flush, boolean skipSave) {
        // Only saved data is written here, while the game's save also writes the level's chunks
        // and entities.
        if (!skipSave) dataStorage.save();
    }

    // host-side (tick): time moves on (when this level keeps the clock) and every entity ticks; removed entities leave.
    public void tick() {
        if (tickTime) levelData.tick(method_8450().method_8355(class_1928.field_19396));
        for (class_1297 entity : List.copyOf(entities.values())) {
            if (!entity.method_31481()) entity.method_5773();
            if (entity.method_31481()) removeEntity(entity);
        }
    }

    /** close: writes the level's saved data; the stand-in holds no open files. */
    public void close() throws IOException { dataStorage.save(); }

    @Override public String toString() { return "ServerLevel[" + method_27983().method_29177() + "]"; }

    // The map id counter, saved as "idcounts" like the game's.
    private static final class MapIndex extends class_18 {
        private int lastMap = -1;

        static MapIndex load(class_2487 tag) {
            MapIndex index = new MapIndex();
            index.lastMap = tag.method_10545("map") ? tag.method_10550("map") : -1;
            return index;
        }

        @Override public class_2487 method_75(class_2487 tag) {
            tag.method_10569("map", lastMap);
            return tag;
        }
    }
}
