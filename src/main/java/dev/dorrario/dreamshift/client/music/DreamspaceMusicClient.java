/*
 * Plays looping client-side music in dreamspace dimensions when the server asks for it. A play
 * packet defers a track id to the client thread through context.queue, and tick counts down a
 * fixed delay before starting a DreamspaceMusicSound. A stop packet, or losing the world or
 * player, cancels both the pending id and the playing sound. All state is static and shared
 * between the packet callbacks and tick. The sound recomputes its target volume each tick and
 * eases toward it. tick also stops the game's music tracker each time the player moves into a
 * dreamspace dimension.
 */
package dev.dorrario.dreamshift.client.music;

import dev.architectury.networking.NetworkManager;
import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;
import dev.dorrario.dreamshift.world.DreamspaceDimensions;
import dev.dorrario.dreamshift.world.DreamspaceRegistry;

import net.minecraft.class_1101;
import net.minecraft.class_1113;
import net.minecraft.class_1144;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_5321;
import net.minecraft.class_7923;

public final class DreamspaceMusicClient {
    /**
     * Delay between a play packet and the sound starting; at 20 game ticks per second, 50 ticks is
     * 2.5 seconds.
     */
    private static final int DREAMSPACE_MUSIC_DELAY_TICKS = 50;
    private static final class_2960 DYSTOPIAN_STUDIO_TRACK = Dreamshift.id("music.dreamspace.dystopian_studio_monochrome");
    private static final class_2960 DYSTOPIC_UPBRING_TRACK = Dreamshift.id("music.dreamspace.pursuit_super_slowed_dystopic_upbring");
    private static final class_243 DYSTOPIC_UPBRING_ROSE_CENTER = new class_243(-3.5D, 275.58D, -48.5D);
    /**
     * Volume the studio track targets while the player can see the sky, and also when no world or
     * player exists.
     */
    private static final float DYSTOPIAN_STUDIO_EXPOSED_VOLUME = 0.18F;
    /**
     * Within 3 blocks of the rose center the upbring track is silent, and beyond 24 blocks it is
     * at full volume, with a linear ramp between.
     */
    private static final double DYSTOPIC_UPBRING_ROSE_SILENT_DISTANCE = 3.0D;
    private static final double DYSTOPIC_UPBRING_ROSE_FULL_VOLUME_DISTANCE = 24.0D;
    /**
     * Largest volume change per tick, so going from 0.18 to 1.0 takes 21 ticks (0.82 / 0.04 =
     * 20.5, rounded up).
     */
    private static final float MUSIC_VOLUME_CHANGE_PER_TICK = 0.04F;

    private static class_1113 currentDreamspaceMusic;
    /**
     * Track id waiting for its delay to run out; null means nothing is scheduled.
     */
    private static class_2960 pendingDreamspaceMusic;
    private static int pendingDreamspaceMusicTicks;
    /**
     * Dimension seen on the previous tick, so tick acts only on a change; it is cleared when there
     * is no world, so rejoining counts as a change.
     */
    private static class_5321<class_1937> lastDimension;
    private static boolean receiversRegistered;

    private DreamspaceMusicClient() {
    }

    public static void registerPacketHandlers() {
        if (receiversRegistered) {
            return;
        }
        receiversRegistered = true;

        NetworkManager.registerReceiver(NetworkManager.s2c(), DreamshiftNetwork.DREAMSPACE_MUSIC_PLAY, (buf, context) -> {
            // The id is read inside the callback itself, and only the state change is queued to
            // the client thread.
            class_2960 soundEventId = buf.method_10810();
            context.queue(() -> scheduleDreamspaceMusic(soundEventId));
        });

        NetworkManager.registerReceiver(NetworkManager.s2c(), DreamshiftNetwork.DREAMSPACE_MUSIC_STOP, (buf, context) ->
            context.queue(DreamspaceMusicClient::stopDreamspaceMusic));
    }

    public static void tick(class_310 minecraft) {
        // Without a player or world any pending or playing track is dropped.
        if (minecraft.field_1724 == null || minecraft.field_1687 == null) {
            lastDimension = null;
            stopDreamspaceMusic();
            return;
        }

        class_5321<class_1937> currentDimension = minecraft.field_1687.method_27983();
        if (!currentDimension.equals(lastDimension)) {
            // Only on entering a dreamspace dimension is the game's music tracker stopped.
            if (isDreamspaceDimension(currentDimension)) {
                minecraft.method_1538().method_4859();
            }
            lastDimension = currentDimension;
        }

        if (pendingDreamspaceMusic == null) {
            return;
        }

        // Scheduling sets the counter to 50, and the track starts on the 50th tick after that,
        // when the counter reaches 0.
        pendingDreamspaceMusicTicks--;
        if (pendingDreamspaceMusicTicks > 0) {
            return;
        }

        class_2960 soundEventId = pendingDreamspaceMusic;
        // Cleared before playing, so an id that fails the lookup in playDreamspaceMusic is not
        // retried every tick.
        pendingDreamspaceMusic = null;
        playDreamspaceMusic(soundEventId);
    }

    public static boolean shouldSuppressVanillaMusic(class_310 minecraft) {
        return minecraft.field_1687 != null && isDreamspaceDimension(minecraft.field_1687.method_27983());
    }

    private static boolean isDreamspaceDimension(class_5321<class_1937> dimension) {
        // A dimension counts if it is a legacy shared dimension by id, or if the registry maps it
        // to a world id.
        return DreamspaceDimensions.isLegacySharedDimension(dimension.method_29177())
            || DreamspaceRegistry.worldIdFromDimension(dimension).isPresent();
    }

    private static void scheduleDreamspaceMusic(class_2960 soundEventId) {
        // Stopping first cancels any playing track and any earlier pending id, so the newest
        // packet wins.
        stopDreamspaceMusic();
        pendingDreamspaceMusic = soundEventId;
        pendingDreamspaceMusicTicks = DREAMSPACE_MUSIC_DELAY_TICKS;
    }

    private static void playDreamspaceMusic(class_2960 soundEventId) {
        class_310 minecraft = class_310.method_1551();
        class_3414 soundEvent = class_7923.field_41172.method_10223(soundEventId);
        // An id absent from the sound event registry plays nothing.
        if (soundEvent == null) {
            return;
        }

        stopDreamspaceMusic();
        // Only the two known track ids turn on their special volume rules; any other id plays at
        // full volume.
        currentDreamspaceMusic = new DreamspaceMusicSound(
                soundEvent,
                DYSTOPIAN_STUDIO_TRACK.equals(soundEventId),
                DYSTOPIC_UPBRING_TRACK.equals(soundEventId)
        );
        minecraft.method_1483().method_4873(currentDreamspaceMusic);
    }

    private static void stopDreamspaceMusic() {
        class_310 minecraft = class_310.method_1551();
        class_1144 soundManager = minecraft.method_1483();
        pendingDreamspaceMusic = null;
        pendingDreamspaceMusicTicks = 0;
        if (currentDreamspaceMusic != null) {
            soundManager.method_4870(currentDreamspaceMusic);
            currentDreamspaceMusic = null;
            minecraft.method_1538().method_4859();
        }
    }

    /**
     * Looping sound whose volume (field_5442) eases toward targetVolume every tick; the two flags
     * pick which volume rule applies.
     */
    private static final class DreamspaceMusicSound extends class_1101 {
        private final boolean muffledUntilSheltered;
        private final boolean dimsNearDystopicUpbringRose;

        private DreamspaceMusicSound(
                class_3414 soundEvent,
                boolean muffledUntilSheltered,
                boolean dimsNearDystopicUpbringRose
        ) {
            super(soundEvent, class_3419.field_15253, class_1113.method_43221());
            this.muffledUntilSheltered = muffledUntilSheltered;
            this.dimsNearDystopicUpbringRose = dimsNearDystopicUpbringRose;
            // Starting at the target volume means the first ticks need no fade.
            this.field_5442 = targetVolume(class_310.method_1551());
            this.field_5441 = 1.0F;
            this.field_5446 = true;
            this.field_5451 = 0;
            this.field_5440 = class_1113.class_1114.field_5478;
            this.field_18936 = true;
        }

        @Override
        public void method_16896() {
            float targetVolume = targetVolume(class_310.method_1551());
            // The step toward the target is clamped to ±0.04: from 0.18 toward 1.0 the volume
            // becomes 0.22, then 0.26, and so on.
            this.field_5442 += class_3532.method_15363(targetVolume - this.field_5442, -MUSIC_VOLUME_CHANGE_PER_TICK, MUSIC_VOLUME_CHANGE_PER_TICK);
        }

        private float targetVolume(class_310 minecraft) {
            // Without a world or player the position-based rules cannot run, so the studio track
            // falls back to its exposed volume and any other track to 1.0.
            if (minecraft.field_1687 == null || minecraft.field_1724 == null) {
                return this.muffledUntilSheltered ? DYSTOPIAN_STUDIO_EXPOSED_VOLUME : 1.0F;
            }

            // The rose rule takes precedence over the shelter rule; a track with neither flag
            // plays at 1.0.
            if (this.dimsNearDystopicUpbringRose) {
                return dystopicUpbringRoseVolume(minecraft.field_1724.method_19538().method_1022(DYSTOPIC_UPBRING_ROSE_CENTER));
            }

            if (!this.muffledUntilSheltered) {
                return 1.0F;
            }

            // Quieter while the player stands under open sky
            return minecraft.field_1687.method_8311(minecraft.field_1724.method_24515())
                    ? DYSTOPIAN_STUDIO_EXPOSED_VOLUME
                    : 1.0F;
        }
    }

    /**
     * Maps distance from the rose center linearly onto 0 to 1 as (distance - 3) / 21, clamped:
     * 13.5 blocks gives 0.5, 3 or closer gives 0, and 24 or farther gives 1.
     */
    static float dystopicUpbringRoseVolume(double distance) {
        return (float) class_3532.method_15350(
                (distance - DYSTOPIC_UPBRING_ROSE_SILENT_DISTANCE)
                        / (DYSTOPIC_UPBRING_ROSE_FULL_VOLUME_DISTANCE - DYSTOPIC_UPBRING_ROSE_SILENT_DISTANCE),
                0.0D,
                1.0D
        );
    }

}
