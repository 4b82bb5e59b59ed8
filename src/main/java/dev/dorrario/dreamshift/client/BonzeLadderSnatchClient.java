/*
 * Plays a server-scripted drag of the local player on the client. A start packet sets up one
 * SnatchState, a per-tick handler moves the player along it, and a stop packet or a lost player
 * clears it. The path first eases from start to yankTarget during the grip ticks, then accelerates
 * on to snatchTarget, and it freezes where a still-life entity is first reached. While the drag
 * runs, the player is flagged as scripted-drag in DreamshiftPhasingState, and
 * BonzeLadderGripRenderer reads isGripActive to draw the arms.
 */
package dev.dorrario.dreamshift.client;

import dev.architectury.event.events.client.ClientTickEvent;
import dev.architectury.networking.NetworkManager;
import dev.dorrario.dreamshift.dreamspace.encounter.StillLifeEscapeFlow;
import dev.dorrario.dreamshift.entity.StillLifeEntity;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;
import dev.dorrario.dreamshift.registry.ModSoundEvents;
import dev.dorrario.dreamshift.slip.DreamshiftPhasingState;

import java.util.UUID;

import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_310;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_746;

public final class BonzeLadderSnatchClient {
    private static SnatchState activeSnatch;
    private static boolean registered;

    private BonzeLadderSnatchClient() {
    }

    public static void registerPacketHandlers() {
        // Prevents registering the receivers and tick listener twice, which would start and step
        // each snatch more than once.
        if (registered) {
            return;
        }

        registered = true;
        NetworkManager.registerReceiver(NetworkManager.s2c(),
                DreamshiftNetwork.BONZE_LADDER_SNATCH_START, (buf, context) -> {
                    // Reads must follow the sender's write order: start, yank target, grip ticks,
                    // yank ticks, snatch target, snatch ticks, entity id, contact range.
                    class_243 start = readVec3(buf);
                    class_243 yankTarget = readVec3(buf);
                    int gripTicks = Math.max(1, buf.method_10816());
                    // yankTicks is held within 1..gripTicks, so the yank ends by the end of the
                    // grip; with a grip of 10, a sent 15 becomes 10 and a sent 0 becomes 1.
                    int yankTicks = class_3532.method_15340(buf.method_10816(), 1, gripTicks);
                    class_243 snatchTarget = readVec3(buf);
                    int snatchTicks = Math.max(1, buf.method_10816());
                    int stillLifeEntityId = buf.method_10816();
                    double contactRange = Math.max(0.0D, buf.readDouble());
                    context.queue(() -> start(start, yankTarget, gripTicks, yankTicks,
                            snatchTarget, snatchTicks, stillLifeEntityId, contactRange));
                });
        NetworkManager.registerReceiver(NetworkManager.s2c(),
                DreamshiftNetwork.BONZE_LADDER_SNATCH_STOP,
                (buf, context) -> context.queue(BonzeLadderSnatchClient::stop));
        ClientTickEvent.CLIENT_POST.register(BonzeLadderSnatchClient::tick);
    }

    public static boolean isGripActive() {
        SnatchState state = activeSnatch;
        return state != null && state.ticksElapsed < state.gripTicks;
    }

    private static class_243 readVec3(class_2540 buf) {
        return new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    private static void start(class_243 start, class_243 yankTarget, int gripTicks, int yankTicks,
            class_243 snatchTarget, int snatchTicks, int stillLifeEntityId,
            double contactRange) {
        class_746 player = class_310.method_1551().field_1724;
        if (player == null) {
            activeSnatch = null;
            return;
        }

        activeSnatch = new SnatchState(player.method_5667(), start, yankTarget, gripTicks,
                yankTicks, snatchTarget, snatchTicks, stillLifeEntityId, contactRange);
        player.field_17892.method_8486(player.method_23317(), player.method_23318(), player.method_23321(),
                ModSoundEvents.INSTANT_LN_REVEAL.get(),
                class_3419.field_15248, 1.0F, 1.0F, false);
        // Flags the player as scripted-drag, then places them at start at once rather than waiting
        // for the next tick.
        DreamshiftPhasingState.setClientScriptedDrag(player.method_5667(), true);
        apply(player, start);
    }

    private static void tick(class_310 minecraft) {
        class_746 player = minecraft.field_1724;
        SnatchState state = activeSnatch;
        if (state == null) {
            return;
        }
        if (player == null || !player.method_5667().equals(state.playerId) || !player.method_5805()) {
            stop();
            return;
        }
        // Once contact is found, the player is pinned there every tick and ticksElapsed stops
        // advancing.
        if (state.contactPosition != null) {
            apply(player, state.contactPosition);
            return;
        }

        state.ticksElapsed++;
        final class_243 position;
        // Yank phase, ticks 1..gripTicks, uses smoothstep easing; with yankTicks 4, tick 2 gives
        // progress 0.5 and eased 0.5, and from tick 4 the player holds at yankTarget until the
        // grip ends.
        if (state.ticksElapsed <= state.gripTicks) {
            double progress = class_3532.method_15350((double) state.ticksElapsed / state.yankTicks, 0.0D, 1.0D);
            double eased = progress * progress * (3.0D - 2.0D * progress);
            position = state.start.method_35590(state.yankTarget, eased);
        } else {
            // Snatch phase, starting from yankTarget; with snatchTicks 5, the first tick gives
            // progress 0.2 and 0.35*0.2 + 0.65*0.04 = 0.096, and snatchTarget is reached on the
            // fifth tick and held after.
            double progress = class_3532.method_15350(
                    (double) (state.ticksElapsed - state.gripTicks) / state.snatchTicks,
                    0.0D, 1.0D);
            double accelerated = 0.35D * progress + 0.65D * progress * progress;
            position = state.yankTarget.method_35590(state.snatchTarget, accelerated);
        }

        if (minecraft.field_1687 != null
                && minecraft.field_1687.method_8469(state.stillLifeEntityId) instanceof StillLifeEntity stillLife) {
            double contactProgress = StillLifeEscapeFlow.firstContactProgress(
                    player.method_19538(), position, stillLife.method_19538(), state.contactRange);
            // NaN means no contact on this tick; any other value is a fraction of the step from
            // the current position to the planned one, and that point becomes the permanent
            // contact position.
            if (!Double.isNaN(contactProgress)) {
                state.contactPosition = player.method_19538().method_35590(position, contactProgress);
                apply(player, state.contactPosition);
                return;
            }
        }
        apply(player, position);
    }

    private static void apply(class_746 player, class_243 position) {
        player.method_5814(position.method_10216(), position.method_10214(), position.method_10215());
        player.method_18799(class_243.field_1353);
        player.method_24830(false);
        player.method_38785();
    }

    private static void stop() {
        SnatchState state = activeSnatch;
        // Cleared first; the drag flag is then removed for the snatch's stored player and again
        // for the current player, since the two ids may differ.
        activeSnatch = null;
        if (state != null) {
            DreamshiftPhasingState.setClientScriptedDrag(state.playerId, false);
        }

        class_746 player = class_310.method_1551().field_1724;
        if (player != null) {
            DreamshiftPhasingState.setClientScriptedDrag(player.method_5667(), false);
            player.method_18799(class_243.field_1353);
            player.method_38785();
        }
    }

    private static final class SnatchState {
        private final UUID playerId;
        private final class_243 start;
        private final class_243 yankTarget;
        private final int gripTicks;
        private final int yankTicks;
        private final class_243 snatchTarget;
        private final int snatchTicks;
        private final int stillLifeEntityId;
        private final double contactRange;
        /**
         * Counts ticks since start and is compared against gripTicks both to choose the phase and
         * in isGripActive, which is true only while the count is below gripTicks.
         */
        private int ticksElapsed;
        private class_243 contactPosition;

        private SnatchState(UUID playerId, class_243 start, class_243 yankTarget, int gripTicks,
                int yankTicks, class_243 snatchTarget, int snatchTicks,
                int stillLifeEntityId, double contactRange) {
            this.playerId = playerId;
            this.start = start;
            this.yankTarget = yankTarget;
            this.gripTicks = gripTicks;
            this.yankTicks = yankTicks;
            this.snatchTarget = snatchTarget;
            this.snatchTicks = snatchTicks;
            this.stillLifeEntityId = stillLifeEntityId;
            this.contactRange = contactRange;
        }
    }
}
