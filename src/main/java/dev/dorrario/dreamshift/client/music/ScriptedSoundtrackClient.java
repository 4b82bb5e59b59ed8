/*
 * Receives scripted soundtrack sessions from the server and starts each track partway through, so
 * the music stays in step with world time. schedule turns a play packet into a PendingSoundtrack.
 * tick waits until the player is in that dimension and world time has reached the start, then
 * plays from the elapsed offset. The offset is visible only through a thread-local that is set
 * around the play call and read by claimNextStreamOffsetTicks. Session id and dimension persist
 * after playback, so a stop packet or a change of dimension can still end the session.
 */
package dev.dorrario.dreamshift.client.music;

import dev.architectury.networking.NetworkManager;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;

import java.util.UUID;

import net.minecraft.class_1102;
import net.minecraft.class_1113;
import net.minecraft.class_1144;
import net.minecraft.class_1937;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/**
 * Client receiver for the scripted soundtrack channel.
 * Starts the track at the seek offset derived from the shared game time.
 */
public final class ScriptedSoundtrackClient {
    /**
     * Offset for the sound being started, with -1 meaning none; it is set only around the play
     * call and removed in finally, so no later stream on the thread inherits it.
     */
    private static final ThreadLocal<Integer> NEXT_STREAM_OFFSET_TICKS = ThreadLocal.withInitial(() -> -1);

    private static PendingSoundtrack pending;
    /**
     * Session the client belongs to; it is set by schedule, kept after a track ends or is skipped,
     * and compared against stop packets.
     */
    private static UUID currentSessionId;
    private static class_5321<class_1937> currentDimension;
    private static class_1113 currentSound;
    private static boolean receiversRegistered;

    private ScriptedSoundtrackClient() {
    }

    public static void registerPacketHandlers() {
        if (receiversRegistered) {
            return;
        }
        receiversRegistered = true;
        NetworkManager.registerReceiver(NetworkManager.s2c(), DreamshiftNetwork.SCRIPTED_SOUNDTRACK_PLAY, (buf, context) -> {
            // Fields are read in a fixed order (session id, dimension id, sound id, start time,
            // duration), which must match the order in which the server writes them.
            UUID sessionId = buf.method_10790();
            class_5321<class_1937> dimension = class_5321.method_29179(class_7924.field_41223, buf.method_10810());
            class_2960 soundEventId = buf.method_10810();
            long startGameTime = buf.readLong();
            int durationTicks = buf.method_10816();
            context.queue(() -> schedule(new PendingSoundtrack(
                sessionId, dimension, soundEventId, startGameTime, durationTicks)));
        });
        NetworkManager.registerReceiver(NetworkManager.s2c(), DreamshiftNetwork.SCRIPTED_SOUNDTRACK_STOP, (buf, context) -> {
            UUID sessionId = buf.method_10790();
            context.queue(() -> stop(sessionId));
        });
    }

    public static void tick(class_310 minecraft) {
        if (minecraft.field_1724 == null || minecraft.field_1687 == null) {
            stopAll();
            return;
        }

        // While nothing is pending, a sound the manager no longer reports as playing is forgotten,
        // so currentSound does not point at a finished sound.
        if (currentSessionId != null && pending == null) {
            // Forget the sound once the sound manager no longer plays it.
            if (currentSound != null && !minecraft.method_1483().method_4877(currentSound)) {
                currentSound = null;
            }
        }

        if (pending == null) {
            // With no pending request, leaving the session's dimension ends the session.
            if (currentSessionId != null && currentDimension != null
                && !minecraft.field_1687.method_27983().equals(currentDimension)) {
                stopAll();
            }
            return;
        }

        // A pending request is kept, not dropped, while the player is in another dimension.
        if (!minecraft.field_1687.method_27983().equals(pending.dimension())) {
            return;
        }
        // The seek offset is the world time elapsed since the start: a start of 1000 and a world
        // time of 1060 give 60 ticks, which is 3 seconds in.
        long offsetTicks = minecraft.field_1687.method_8510() - pending.startGameTime();
        // Before the start time the request simply stays pending.
        if (offsetTicks < 0L) {
            return;
        }
        if (offsetTicks >= pending.durationTicks()) {
            // The soundtrack has already ended; keep the session without playing it.
            currentSessionId = pending.sessionId();
            pending = null;
            return;
        }

        // The cast cannot overflow, because the offset is below the int duration at this point.
        int seekTicks = (int) offsetTicks;
        PendingSoundtrack request = pending;
        pending = null;
        play(minecraft, request, seekTicks);
    }

    /** Returns and clears the seek offset of the stream being started, or -1 if none is set. */
    public static int claimNextStreamOffsetTicks() {
        int ticks = NEXT_STREAM_OFFSET_TICKS.get();
        // remove makes the next get return the initial -1, so each offset is handed out at most
        // once.
        NEXT_STREAM_OFFSET_TICKS.remove();
        return ticks;
    }

    private static void schedule(PendingSoundtrack request) {
        // A request without a positive duration is ignored and leaves the current session
        // untouched.
        if (request.durationTicks() <= 0) {
            return;
        }
        // A new session stops the old sound at once, while a repeat for the same session keeps it
        // playing until play replaces it.
        if (currentSessionId != null && !currentSessionId.equals(request.sessionId())) {
            stopCurrentSound();
        }
        currentSessionId = request.sessionId();
        currentDimension = request.dimension();
        pending = request;
    }

    private static void play(class_310 minecraft, PendingSoundtrack request, int offsetTicks) {
        // An unknown id plays nothing, but the session id and dimension set by schedule remain, so
        // the session can still be stopped.
        class_3414 soundEvent = class_7923.field_41172.method_17966(request.soundEventId()).orElse(null);
        if (soundEvent == null) {
            return;
        }
        stopCurrentSound();
        currentSessionId = request.sessionId();
        currentDimension = request.dimension();
        currentSound = new ScriptedSoundtrackSound(soundEvent);
        NEXT_STREAM_OFFSET_TICKS.set(offsetTicks);
        try {
            minecraft.method_1483().method_4873(currentSound);
        } finally {
            NEXT_STREAM_OFFSET_TICKS.remove();
        }
    }

    private static void stop(UUID sessionId) {
        // Stops for other sessions are ignored; the id may match either the playing session or the
        // pending one.
        if (!sessionId.equals(currentSessionId) && !(pending != null && sessionId.equals(pending.sessionId()))) {
            return;
        }
        stopAll();
    }

    private static void stopAll() {
        pending = null;
        currentSessionId = null;
        currentDimension = null;
        stopCurrentSound();
    }

    private static void stopCurrentSound() {
        if (currentSound != null) {
            class_1144 soundManager = class_310.method_1551().method_1483();
            soundManager.method_4870(currentSound);
            currentSound = null;
        }
    }

    private record PendingSoundtrack(
        UUID sessionId, class_5321<class_1937> dimension, class_2960 soundEventId,
        long startGameTime, int durationTicks) { }

    /**
     * Non-looping sound at a fixed full volume; the repeat flag that is true in
     * DreamspaceMusicSound is false here.
     */
    private static final class ScriptedSoundtrackSound extends class_1102 {
        private ScriptedSoundtrackSound(class_3414 soundEvent) {
            super(soundEvent, class_3419.field_15253, class_1113.method_43221());
            this.field_5442 = 1.0F;
            this.field_5441 = 1.0F;
            this.field_5446 = false;
            this.field_5451 = 0;
            this.field_5440 = class_1113.class_1114.field_5478;
            this.field_18936 = true;
        }
    }
}
