/*
 * Defines the mod's named network channels and the code that moves data over them.
 * Client-to-server messages are hooked up by registerServerReceivers, and each send method writes
 * its fields into a fresh buffer and delivers it to one server player. Incoming handlers read
 * their payload at once, then queue the game-side work, which runs only when the sender is a
 * class_3222. Payloads carry no field tags, so the order of writes in each send method is the
 * whole wire format, and any reader must consume the fields in exactly that order. Stop messages
 * carry no payload or just an id.
 */
package dev.dorrario.dreamshift.network;

import dev.architectury.networking.NetworkManager;
import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.dreamspace.encounter.DreamspaceEncounterManager;
import dev.dorrario.dreamshift.dreamspace.encounter.ParagraphAisleEncounterFlow;
import dev.dorrario.dreamshift.slip.DreamshiftTransitionVisual;
import dev.dorrario.dreamshift.slippage.SlippageClientCapabilities;
import dev.dorrario.dreamshift.slippage.SlippageFace;
import dev.dorrario.dreamshift.slippage.SlippageManager;
import dev.dorrario.dreamshift.world.DreamspaceWeather;

import io.netty.buffer.Unpooled;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5321;

public final class DreamshiftNetwork {
    /**
     * Every channel id is built through Dreamshift.id from a distinct path, so each constant names
     * one channel; changing a path changes the id that both sides must agree on.
     */
    public static final class_2960 PHASING_SYNC = Dreamshift.id("phasing_sync");
    public static final class_2960 TRANSITION_MASK_START = Dreamshift.id("transition_mask_start");
    public static final class_2960 TRANSITION_MASK_END = Dreamshift.id("transition_mask_end");
    public static final class_2960 DREAMSPACE_MUSIC_PLAY = Dreamshift.id("dreamspace_music_play");
    public static final class_2960 DREAMSPACE_MUSIC_STOP = Dreamshift.id("dreamspace_music_stop");
    public static final class_2960 SCRIPTED_SOUNDTRACK_PLAY = Dreamshift.id("scripted_soundtrack_play");
    public static final class_2960 SCRIPTED_SOUNDTRACK_STOP = Dreamshift.id("scripted_soundtrack_stop");
    public static final class_2960 INSTANT_LN_JUMPSCARE_START = Dreamshift.id("instant_ln_jumpscare_start");
    public static final class_2960 INSTANT_LN_JUMPSCARE_STOP = Dreamshift.id("instant_ln_jumpscare_stop");
    public static final class_2960 DREAMSPACE_ENVIRONMENT_SYNC = Dreamshift.id("dreamspace_environment_sync");
    public static final class_2960 REALITY_FRACTURE_START = Dreamshift.id("reality_fracture_start");
    public static final class_2960 FRACTURED_TOOL_START = Dreamshift.id("fractured_tool_start");
    public static final class_2960 FRACTURED_TOOL_STOP = Dreamshift.id("fractured_tool_stop");
    public static final class_2960 SLIPPAGE_SYNC = Dreamshift.id("slippage_sync");
    public static final class_2960 SLIPPAGE_ADD_OR_UPDATE = Dreamshift.id("slippage_add_or_update");
    public static final class_2960 SLIPPAGE_REMOVE = Dreamshift.id("slippage_remove");
    public static final class_2960 SLIPPAGE_CLIENT_CAPABILITIES = Dreamshift.id("slippage_client_capabilities");
    public static final class_2960 UNAUTHORIZED_CHURCH_LECTERN_OPENED = Dreamshift.id("unauthorized_church_lectern_opened");
    public static final class_2960 UNAUTHORIZED_CHURCH_BOOK_CLOSED = Dreamshift.id("unauthorized_church_book_closed");
    public static final class_2960 SLIPPAGE_RENDER_STATUS = Dreamshift.id("slippage_render_status");
    public static final class_2960 LOST_HOMES_DRAG_START = Dreamshift.id("lost_homes_drag_start");
    public static final class_2960 LOST_HOMES_DRAG_STOP = Dreamshift.id("lost_homes_drag_stop");
    public static final class_2960 BONZE_LADDER_SNATCH_START = Dreamshift.id("bonze_ladder_snatch_start");
    public static final class_2960 BONZE_LADDER_SNATCH_STOP = Dreamshift.id("bonze_ladder_snatch_stop");
    public static final class_2960 DYSTOPIC_UPBRING_CHARGE_START = Dreamshift.id("dystopic_upbring_charge_start");
    public static final class_2960 DYSTOPIC_UPBRING_CHARGE_STOP = Dreamshift.id("dystopic_upbring_charge_stop");
    public static final class_2960 DYSTOPIC_UPBRING_ZAP = Dreamshift.id("dystopic_upbring_zap");
    public static final class_2960 SCRIPTED_BOOK_OPEN = Dreamshift.id("scripted_book_open");
    public static final class_2960 SCRIPTED_BOOK_CLOSED = Dreamshift.id("scripted_book_closed");
    /**
     * Set on the first registerServerReceivers call so that later calls do not register the four
     * receivers a second time.
     */
    private static boolean serverReceiversRegistered;

    /**
     * The private constructor keeps this class a static holder with no instances.
     */
    private DreamshiftNetwork() {
    }

    /**
     * Can be called more than once; only the first call registers anything, because the flag is
     * set before any receiver is added.
     */
    public static void registerServerReceivers() {
        if (serverReceiversRegistered) {
            return;
        }
        serverReceiversRegistered = true;

        // The boolean is read straight away inside the handler, and only the captured value is
        // passed to the queued task, so the task never touches the buffer.
        NetworkManager.registerReceiver(NetworkManager.c2s(), SLIPPAGE_CLIENT_CAPABILITIES, (buf, context) -> {
            boolean suppressSeamlessPortals = buf.readBoolean();
            // context.queue defers the work to the game thread; the instanceof check drops the
            // message if the player is not a class_3222.
            context.queue(() -> {
                if (context.getPlayer() instanceof class_3222 serverPlayer) {
                    SlippageClientCapabilities.setSuppressSeamlessSlippagePortals(serverPlayer, suppressSeamlessPortals);
                }
            });
        });
        // This message and the next carry no payload; their arrival alone triggers the encounter
        // manager call.
        NetworkManager.registerReceiver(NetworkManager.c2s(), UNAUTHORIZED_CHURCH_LECTERN_OPENED, (buf, context) -> {
            context.queue(() -> {
                if (context.getPlayer() instanceof class_3222 serverPlayer) {
                    DreamspaceEncounterManager.armUnauthorizedChurchLectern(serverPlayer);
                }
            });
        });
        NetworkManager.registerReceiver(NetworkManager.c2s(), UNAUTHORIZED_CHURCH_BOOK_CLOSED, (buf, context) -> {
            context.queue(() -> {
                if (context.getPlayer() instanceof class_3222 serverPlayer) {
                    DreamspaceEncounterManager.onUnauthorizedChurchBookClosed(serverPlayer);
                }
            });
        });
        NetworkManager.registerReceiver(NetworkManager.c2s(), SCRIPTED_BOOK_CLOSED, (buf, context) -> {
            // The UUID token is read before queueing, like the boolean above, and handed to
            // onScriptedBookClosed unchanged; it is the same type sendScriptedBook writes first.
            UUID token = buf.method_10790();
            context.queue(() -> {
                if (context.getPlayer() instanceof class_3222 serverPlayer) {
                    ParagraphAisleEncounterFlow.onScriptedBookClosed(serverPlayer, token);
                }
            });
        });
    }

    public static void sendPhasing(class_3222 player, boolean phasing) {
        // The payload is a single boolean, and sendToPlayer sends it to this player only.
        var buf = new class_2540(Unpooled.buffer());
        buf.writeBoolean(phasing);
        NetworkManager.sendToPlayer(player, PHASING_SYNC, buf);
    }

    /**
     * Shortcut for sendTransitionStart with the MASK visual; both use the TRANSITION_MASK_START
     * channel.
     */
    public static void sendTransitionMaskStart(class_3222 player) {
        sendTransitionStart(player, DreamshiftTransitionVisual.MASK);
    }

    /**
     * Any DreamshiftTransitionVisual goes over the TRANSITION_MASK_START channel despite that
     * channel's name; the visual is the only field.
     */
    public static void sendTransitionStart(class_3222 player, DreamshiftTransitionVisual visual) {
        var buf = new class_2540(Unpooled.buffer());
        buf.method_10817(visual);
        NetworkManager.sendToPlayer(player, TRANSITION_MASK_START, buf);
    }

    /**
     * The end message carries no data; the channel id is the whole signal.
     */
    public static void sendTransitionMaskEnd(class_3222 player) {
        NetworkManager.sendToPlayer(player, TRANSITION_MASK_END, emptyBuffer());
    }

    /**
     * Only the sound event identifier is sent; which sound plays is chosen by the caller.
     */
    public static void sendDreamspaceMusicPlay(class_3222 player, class_2960 soundEventId) {
        var buf = new class_2540(Unpooled.buffer());
        buf.method_10812(soundEventId);
        NetworkManager.sendToPlayer(player, DREAMSPACE_MUSIC_PLAY, buf);
    }

    public static void sendDreamspaceMusicStop(class_3222 player) {
        NetworkManager.sendToPlayer(player, DREAMSPACE_MUSIC_STOP, emptyBuffer());
    }

    /**
     * Layout: session UUID, dimension identifier, sound identifier, start game time as an 8-byte
     * long, then the duration. sendScriptedSoundtrackStop sends only a session id, so a stop names
     * a session by the UUID used here.
     */
    public static void sendScriptedSoundtrackPlay(class_3222 player, UUID sessionId, class_5321<class_1937> dimension, class_2960 soundEventId, long startGameTime, int durationTicks) {
        var buf = new class_2540(Unpooled.buffer());
        buf.method_10797(sessionId);
        // The dimension key goes over as the identifier returned by method_29177, not as the key
        // object itself.
        buf.method_10812(dimension.method_29177());
        buf.method_10812(soundEventId);
        buf.writeLong(startGameTime);
        buf.method_10804(durationTicks);
        NetworkManager.sendToPlayer(player, SCRIPTED_SOUNDTRACK_PLAY, buf);
    }

    public static void sendScriptedSoundtrackStop(class_3222 player, UUID sessionId) {
        var buf = new class_2540(Unpooled.buffer());
        buf.method_10797(sessionId);
        NetworkManager.sendToPlayer(player, SCRIPTED_SOUNDTRACK_STOP, buf);
    }

    /**
     * Same leading layout as the soundtrack play message minus the sound id, with
     * impactOffsetTicks written after durationTicks; the two int fields must be read in that
     * order.
     */
    public static void sendInstantLnJumpscareStart(class_3222 player, UUID sessionId, class_5321<class_1937> dimension, long startGameTime, int durationTicks, int impactOffsetTicks) {
        var buf = new class_2540(Unpooled.buffer());
        buf.method_10797(sessionId);
        buf.method_10812(dimension.method_29177());
        buf.writeLong(startGameTime);
        buf.method_10804(durationTicks);
        buf.method_10804(impactOffsetTicks);
        NetworkManager.sendToPlayer(player, INSTANT_LN_JUMPSCARE_START, buf);
    }

    public static void sendInstantLnJumpscareStop(class_3222 player, UUID sessionId) {
        var buf = new class_2540(Unpooled.buffer());
        buf.method_10797(sessionId);
        NetworkManager.sendToPlayer(player, INSTANT_LN_JUMPSCARE_STOP, buf);
    }

    /**
     * Writes the dimension identifier, the day time as a long, then the weather value.
     */
    public static void sendDreamspaceEnvironment(class_3222 player, class_5321<class_1937> dimension, long dayTime, DreamspaceWeather weather) {
        var buf = new class_2540(Unpooled.buffer());
        buf.method_10812(dimension.method_29177());
        buf.writeLong(dayTime);
        buf.method_10817(weather);
        NetworkManager.sendToPlayer(player, DREAMSPACE_ENVIRONMENT_SYNC, buf);
    }

    /**
     * Both vectors are written component by component in the same order writeVec3 uses, so this
     * payload is 48 bytes of doubles followed by the duration.
     */
    public static void sendLostHomesDragStart(class_3222 player, class_243 start, class_243 target, int durationTicks) {
        var buf = new class_2540(Unpooled.buffer());
        buf.writeDouble(start.method_10216());
        buf.writeDouble(start.method_10214());
        buf.writeDouble(start.method_10215());
        buf.writeDouble(target.method_10216());
        buf.writeDouble(target.method_10214());
        buf.writeDouble(target.method_10215());
        buf.method_10804(durationTicks);
        NetworkManager.sendToPlayer(player, LOST_HOMES_DRAG_START, buf);
    }

    public static void sendLostHomesDragStop(class_3222 player) {
        NetworkManager.sendToPlayer(player, LOST_HOMES_DRAG_STOP, emptyBuffer());
    }

    /**
     * Payload order: start, yankTarget, gripTicks, yankTicks, snatchTarget, snatchTicks,
     * stillLifeEntityId, contactRange. The three vectors take 72 bytes as doubles, and
     * contactRange adds 8 more at the end.
     */
    public static void sendBonzeLadderSnatchStart(
        class_3222 player,
        class_243 start,
        class_243 yankTarget,
        int gripTicks,
        int yankTicks,
        class_243 snatchTarget,
        int snatchTicks,
        int stillLifeEntityId,
        double contactRange
    ) {
        var buf = new class_2540(Unpooled.buffer());
        writeVec3(buf, start);
        writeVec3(buf, yankTarget);
        buf.method_10804(gripTicks);
        buf.method_10804(yankTicks);
        writeVec3(buf, snatchTarget);
        buf.method_10804(snatchTicks);
        buf.method_10804(stillLifeEntityId);
        buf.writeDouble(contactRange);
        NetworkManager.sendToPlayer(player, BONZE_LADDER_SNATCH_START, buf);
    }

    public static void sendBonzeLadderSnatchStop(class_3222 player) {
        NetworkManager.sendToPlayer(player, BONZE_LADDER_SNATCH_STOP, emptyBuffer());
    }

    /**
     * chargingPlayerId is written first, and sendDystopicUpbringChargeStop writes only that id, so
     * a stop refers to the charge by the same UUID; rosePos and the duration follow the dimension.
     */
    public static void sendDystopicUpbringChargeStart(
        class_3222 player,
        UUID chargingPlayerId,
        class_5321<class_1937> dimension,
        class_2338 rosePos,
        int durationTicks
    ) {
        var buf = new class_2540(Unpooled.buffer());
        buf.method_10797(chargingPlayerId);
        buf.method_10812(dimension.method_29177());
        buf.method_10807(rosePos);
        buf.method_10804(durationTicks);
        NetworkManager.sendToPlayer(player, DYSTOPIC_UPBRING_CHARGE_START, buf);
    }

    public static void sendDystopicUpbringChargeStop(class_3222 player, UUID chargingPlayerId) {
        var buf = new class_2540(Unpooled.buffer());
        buf.method_10797(chargingPlayerId);
        NetworkManager.sendToPlayer(player, DYSTOPIC_UPBRING_CHARGE_STOP, buf);
    }

    /**
     * Sends the dimension, two vectors through writeVec3, the seed as an 8-byte long and the
     * duration; unlike the charge messages, it carries no player id.
     */
    public static void sendDystopicUpbringZap(
        class_3222 player,
        class_5321<class_1937> dimension,
        class_243 roseCenter,
        class_243 target,
        long seed,
        int durationTicks
    ) {
        var buf = new class_2540(Unpooled.buffer());
        buf.method_10812(dimension.method_29177());
        writeVec3(buf, roseCenter);
        writeVec3(buf, target);
        buf.writeLong(seed);
        buf.method_10804(durationTicks);
        NetworkManager.sendToPlayer(player, DYSTOPIC_UPBRING_ZAP, buf);
    }

    /**
     * Layout: token, title, acknowledgeClose, page count, then each page in list order. The count
     * is written before the loop so the reader knows how many texts follow; an empty list writes a
     * count of 0 and no pages.
     */
    public static void sendScriptedBook(class_3222 player, UUID token, class_2561 title, List<class_2561> pages, boolean acknowledgeClose) {
        var buf = new class_2540(Unpooled.buffer());
        buf.method_10797(token);
        buf.method_10805(title);
        buf.writeBoolean(acknowledgeClose);
        buf.method_10804(pages.size());
        for (class_2561 page : pages) {
            buf.method_10805(page);
        }
        NetworkManager.sendToPlayer(player, SCRIPTED_BOOK_OPEN, buf);
    }

    /**
     * Only the chest position is sent; unlike the fractured tool messages, no dimension identifier
     * comes with it.
     */
    public static void sendRealityFractureStart(class_3222 player, class_2338 chestPos) {
        var buf = new class_2540(Unpooled.buffer());
        buf.method_10807(chestPos);
        NetworkManager.sendToPlayer(player, REALITY_FRACTURE_START, buf);
    }

    /**
     * Start and stop share an identical layout, dimension then position, so a stop names the same
     * spot the start did.
     */
    public static void sendFracturedToolStart(class_3222 player, class_5321<class_1937> dimension, class_2338 pos) {
        var buf = new class_2540(Unpooled.buffer());
        buf.method_10812(dimension.method_29177());
        buf.method_10807(pos);
        NetworkManager.sendToPlayer(player, FRACTURED_TOOL_START, buf);
    }

    public static void sendFracturedToolStop(class_3222 player, class_5321<class_1937> dimension, class_2338 pos) {
        var buf = new class_2540(Unpooled.buffer());
        buf.method_10812(dimension.method_29177());
        buf.method_10807(pos);
        NetworkManager.sendToPlayer(player, FRACTURED_TOOL_STOP, buf);
    }

    /**
     * Sends the full face set for one dimension: identifier, face count, then each face's own
     * write output. Faces are written in the collection's iteration order, and an empty collection
     * sends a count of 0.
     */
    public static void sendSlippageSync(class_3222 player, class_5321<class_1937> dimension, Collection<SlippageFace> faces) {
        var buf = new class_2540(Unpooled.buffer());
        buf.method_10812(dimension.method_29177());
        buf.method_10804(faces.size());
        for (SlippageFace face : faces) {
            face.write(buf);
        }
        NetworkManager.sendToPlayer(player, SLIPPAGE_SYNC, buf);
    }

    /**
     * Uses the same per-face layout as each entry of the full sync, but with no dimension or count
     * prefix.
     */
    public static void sendSlippageAddOrUpdate(class_3222 player, SlippageFace face) {
        var buf = new class_2540(Unpooled.buffer());
        face.write(buf);
        NetworkManager.sendToPlayer(player, SLIPPAGE_ADD_OR_UPDATE, buf);
    }

    /**
     * Removal sends only the slippage UUID.
     */
    public static void sendSlippageRemove(class_3222 player, UUID slippageId) {
        var buf = new class_2540(Unpooled.buffer());
        buf.method_10797(slippageId);
        NetworkManager.sendToPlayer(player, SLIPPAGE_REMOVE, buf);
    }

    /**
     * Three booleans in fixed order: the first two are computed from player.method_5682(), and the
     * third from this player alone through playerRequestedSeamlessSuppress.
     */
    public static void sendSlippageRenderStatus(class_3222 player) {
        var buf = new class_2540(Unpooled.buffer());
        buf.writeBoolean(SlippageManager.shouldUseSeamlessSlippagePortals(player.method_5682()));
        buf.writeBoolean(SlippageClientCapabilities.shouldSuppressSeamlessSlippagePortals(player.method_5682()));
        buf.writeBoolean(SlippageClientCapabilities.playerRequestedSeamlessSuppress(player));
        NetworkManager.sendToPlayer(player, SLIPPAGE_RENDER_STATUS, buf);
    }

    /**
     * Gives a fresh empty buffer for messages whose channel id alone is the signal.
     */
    private static class_2540 emptyBuffer() {
        return new class_2540(Unpooled.buffer());
    }

    /**
     * Writes the three components from method_10216, method_10214 and method_10215 in that order,
     * 8 bytes each, so one vector takes 24 bytes.
     */
    private static void writeVec3(class_2540 buf, class_243 value) {
        buf.writeDouble(value.method_10216());
        buf.writeDouble(value.method_10214());
        buf.writeDouble(value.method_10215());
    }
}
