/*
 * Moves the local player along a scripted path sent by the server. A start packet gives start and
 * target positions and a duration, and on each post-tick the player is placed on an eased point
 * between them. The drag lives in one static DragState, and DreamshiftPhasingState is flagged
 * while it runs. A stop packet, a missing player or a different player UUID ends it.
 */
package dev.dorrario.dreamshift.client;

import dev.architectury.event.events.client.ClientTickEvent;
import dev.architectury.networking.NetworkManager;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;
import dev.dorrario.dreamshift.slip.DreamshiftPhasingState;

import java.util.UUID;

import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;

public final class LostHomesDragClient {
    private static DragState activeDrag;
    private static boolean registered;

    private LostHomesDragClient() {
    }

    public static void registerPacketHandlers() {
        // Guards against registering the receivers and the tick listener twice.
        if (registered) {
            return;
        }

        registered = true;
        NetworkManager.registerReceiver(NetworkManager.s2c(), DreamshiftNetwork.LOST_HOMES_DRAG_START, (buf, context) -> {
            var start = new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble());
            var target = new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble());
            // Duration is at least 1 tick, so the progress division in tick never divides by zero.
            var durationTicks = Math.max(1, buf.method_10816());
            context.queue(() -> start(start, target, durationTicks));
        });
        NetworkManager.registerReceiver(
            NetworkManager.s2c(),
            DreamshiftNetwork.LOST_HOMES_DRAG_STOP,
            (buf, context) -> context.queue(LostHomesDragClient::stop)
        );

        ClientTickEvent.CLIENT_POST.register(LostHomesDragClient::tick);
    }

    private static void start(class_243 start, class_243 target, int durationTicks) {
        var minecraft = class_310.method_1551();
        var player = minecraft.field_1724;
        // With no player the start is dropped and any old drag is forgotten.
        if (player == null) {
            activeDrag = null;
            return;
        }

        activeDrag = new DragState(player.method_5667(), start, target, durationTicks);
        DreamshiftPhasingState.setClientScriptedDrag(player.method_5667(), true);
        // Motion is zeroed at start and on every tick, so only the scripted position moves the
        // player.
        player.method_18799(class_243.field_1353);
        player.method_24830(false);
        player.method_38785();
    }

    private static void tick(class_310 minecraft) {
        var player = minecraft.field_1724;
        var drag = activeDrag;
        if (drag == null) {
            return;
        }
        if (player == null) {
            stop();
            return;
        }

        // A drag belongs to the player UUID it started with, and any other player ends it.
        if (!player.method_5667().equals(drag.playerId())) {
            stop();
            return;
        }

        drag.ticksElapsed++;
        // Progress holds at 1 after the duration, so the player stays at the target until a stop
        // arrives; for example, duration 10 at tick 5 gives progress 0.5.
        double progress = Math.min(1.0, drag.ticksElapsed / (double) drag.durationTicks());
        double pullProgress = pullProgress(progress);
        var position = drag.start().method_35590(drag.target(), pullProgress);
        player.method_5814(position.method_10216(), position.method_10214(), position.method_10215());
        player.method_18799(class_243.field_1353);
        player.method_24830(false);
        player.method_38785();
    }

    private static void stop() {
        var drag = activeDrag;
        // Cleared first, so tick sees no drag from here on.
        activeDrag = null;
        if (drag != null) {
            DreamshiftPhasingState.setClientScriptedDrag(drag.playerId(), false);
        }

        var player = class_310.method_1551().field_1724;
        if (player != null) {
            // The flag is cleared for both the drag's player and the current one, which differ
            // when a player change caused the stop.
            DreamshiftPhasingState.setClientScriptedDrag(player.method_5667(), false);
            player.method_18799(class_243.field_1353);
            player.method_38785();
        }
    }

    static double pullProgress(double progress) {
        // Smoothstep, 3p² − 2p³, applied after clamping to 0..1, so movement is slow at both ends;
        // for example, 0.25 gives 0.15625 and 0.5 gives 0.5.
        progress = class_3532.method_15350(progress, 0.0, 1.0);
        return progress * progress * (3.0 - 2.0 * progress);
    }

    private static final class DragState {
        private final UUID playerId;
        private final class_243 start;
        private final class_243 target;
        private final int durationTicks;
        /**
         * The only field that changes. tick increments it before computing progress, so the first
         * tick already moves the player.
         */
        private int ticksElapsed;

        private DragState(UUID playerId, class_243 start, class_243 target, int durationTicks) {
            this.playerId = playerId;
            this.start = start;
            this.target = target;
            this.durationTicks = durationTicks;
        }

        private UUID playerId() {
            return playerId;
        }

        private class_243 start() {
            return start;
        }

        private class_243 target() {
            return target;
        }

        private int durationTicks() {
            return durationTicks;
        }
    }
}
