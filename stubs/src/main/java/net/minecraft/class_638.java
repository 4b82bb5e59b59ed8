// Stand-in for Minecraft's ClientLevel (intermediary class_638): the level the client shows; only what is client-specific.
package net.minecraft;

import java.util.Collections;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Client and server share one process, so the client sees the server's level of its dimension directly (its
 * blocks, block entities and entities), as the game's chunk and entity sync would deliver them. Time and
 * weather are the client's own, set by packets and by the mod.
 */
public class class_638 extends class_1937 {
    private final class_1937 source;
    private final class_5271 levelData = new class_5271();
    boolean daylightCycle = true;

    /** Host-side: the client's view of the given (server) level, starting at its time. */
    public class_638(class_1937 source) {
        super(source.method_27983(), source.dimensionType(), true, ThreadLocalRandom.current().nextLong());
        this.source = source;
        this.gameTime = source.method_8510();
        this.dayTime = source.method_8532();
    }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        return source.method_8320(pos);
    }

    @Override
    public class_2586 method_8321(class_2338 pos) {
        return source.method_8321(pos);
    }

    /** entitiesForRendering */
    public Iterable<class_1297> method_18112() {
        return Collections.unmodifiableCollection(source.entities.values());
    }

    /** getEntity by network id: null when no such entity is in the level. */
    public class_1297 method_8469(int id) {
        for (class_1297 entity : source.entities.values()) {
            if (entity.method_5628() == id) {
                return entity;
            }
        }
        return null;
    }

    /** setDayTime */
    public void method_8435(long time) {
        dayTime = time;
    }

    /** Host-side (setGameTime): the game time a time packet carries. */
    public void setGameTime(long time) {
        gameTime = time;
    }

    /** Host-side, once per client tick: the client's clocks run on between time packets (tickTime). */
    public void tickTime() {
        gameTime++;
        if (daylightCycle) {
            dayTime++;
        }
    }

    /** getLevelData */
    public class_5271 method_28104() {
        return levelData;
    }

    /** playLocalSound at a block's centre */
    public void method_45446(class_2338 pos, class_3414 sound, class_3419 source, float volume, float pitch, boolean distanceDelay) {
        method_8486(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5, sound, source, volume, pitch, distanceDelay);
    }

    /** playLocalSound: through the client's sound manager (sound travels at once, so distanceDelay changes nothing). */
    public void method_8486(double x, double y, double z, class_3414 sound, class_3419 source, float volume, float pitch, boolean distanceDelay) {
        class_310.method_1551().method_1483().method_4873(new class_1109(sound, source, volume, pitch, field_9229, x, y, z));
    }

    /** ClientLevel.ClientLevelData: the raining flag the client keeps. */
    public static class class_5271 {
        private boolean raining;

        /** setRaining */
        public void method_157(boolean raining) {
            this.raining = raining;
        }

        /** Host-side */
        public boolean isRaining() {
            return raining;
        }
    }
}
