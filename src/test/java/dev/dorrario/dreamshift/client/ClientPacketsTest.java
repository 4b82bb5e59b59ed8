/*
 * Starts one launcher shared by all tests, sends packets through the server-side DreamshiftNetwork
 * senders and checks the client state, screens, sounds, textures and drawn vertex counts they
 * produce. Before start, a custom dreamspace named still is written, so the slip in the last test
 * has a world to go to. The tests share the player, world and config, so their order matters. Slip
 * runs last because it moves the player into the dreamspace, and the unannotated tests run before
 * it under JUnit's default order value. until ticks up to a limit and then asserts its condition,
 * and frameVertices measures one rendered frame.
 */
package dev.dorrario.dreamshift.client;

import static org.junit.jupiter.api.Assertions.*;

import dev.architectury.networking.NetworkManager;
import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.client.render.FracturedWorkstationRenderer;
import dev.dorrario.dreamshift.client.render.RealityFractureRenderer;
import dev.dorrario.dreamshift.client.slippage.ClientSlippageCutout;
import dev.dorrario.dreamshift.client.slippage.ClientSlippageState;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;
import dev.dorrario.dreamshift.registry.ModSoundEvents;
import dev.dorrario.dreamshift.slip.DreamshiftPhasingState;
import dev.dorrario.dreamshift.world.DreamspaceDimensions;
import dev.dorrario.dreamshift.world.DreamspaceWeather;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import net.minecraft.*;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The server's packets reach the client and change what it shows, plays and does. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientPacketsTest {
    @TempDir static Path dir;
    static Launcher host;

    @BeforeAll
    static void start() throws Exception {
        // createDirectories returns the region folder it made, which resolve then uses for
        // r.0.0.mca.
        Files.writeString(Files.createDirectories(dir.resolve("custom_dreamspaces/still/region")).resolve("r.0.0.mca"), "x");
        Files.writeString(dir.resolve("custom_dreamspaces/still/dreamspace.json"), "{\"weight\": 0}");
        host = Launcher.start(dir);
    }

    static class_746 local() { return host.client().field_1724; }

    static class_5321<class_1937> dimension() { return host.client().field_1687.method_27983(); }

    /**
     * Started sounds as strings, so tests can match sound ids by prefix.
     */
    static List<String> sounds() { return host.client().method_1483().started().stream().map(Object::toString).toList(); }

    static void until(BooleanSupplier done, int ticks) {
        // Stops as soon as the condition holds, so it may use fewer ticks than the limit; the
        // final assert fails if the limit runs out first.
        for (int i = 0; i < ticks && !done.getAsBoolean(); i++) host.tick();
        assertTrue(done.getAsBoolean());
    }

    @Test
    @Order(Integer.MAX_VALUE) // last: it leaves the player in the dreamspace
    void slipPhasesTheClientThenMasksTheTransfer() {
        DreamshiftConfig.get().transitionMaskExitSlideDurationMillis = 0L;
        // Waits up to 20 ticks for this client-side condition before anything is sent.
        until(() -> local().method_24828(), 20);
        // The environment names the dreamspace level, so the client must hold it back while the
        // player is still elsewhere, as the next line checks. It applies only on arrival, where
        // the time 18000 is read back.
        DreamshiftNetwork.sendDreamspaceEnvironment(host.player(), DreamspaceDimensions.DREAMSPACE_LEVEL, 18000L, DreamspaceWeather.THUNDER);
        assertEquals(0.0F, host.client().field_1687.method_8430(1.0F), "kept for the dreamspace until the player is there");
        host.run("dreamshift slip");
        assertTrue(DreamshiftPhasingState.isClientPhasing(local().method_5667()));
        // Upward motion is dropped and horizontal speed capped at 0.2 before the client moves its player.
        class_243 before = local().method_19538();
        // With 0.3 along x and 0.4 upward, one client tick must move the player exactly 0.2 along
        // x and not at all vertically.
        local().method_18800(0.3, 0.4, 0.0);
        host.client().tick();
        assertEquals(before.method_1031(0.2, 0.0, 0.0), local().method_19538());

        // The game's transfer screen is up when the mask starts: the mask screen takes its place and ignores Escape.
        host.client().method_1507(new class_434());
        until(DreamshiftTransitionMaskState::isMaskActive, 80);
        assertInstanceOf(DreamshiftTransitionMaskScreen.class, host.client().field_1755);
        host.closeScreen();
        assertInstanceOf(DreamshiftTransitionMaskScreen.class, host.client().field_1755);
        // A frame at partial tick 0.5 is rendered while the mask is up, so the snapshot exists
        // before the transfer ends.
        host.client().renderFrame(0.5F);
        assertTrue(DreamshiftTransitionSnapshot.isReady(), "the frame under the mask was captured");

        until(() -> !DreamshiftTransitionMaskState.isMaskActive(), 20);
        assertEquals(DreamspaceDimensions.DREAMSPACE_LEVEL, dimension());
        // When the mask ends, the snapshot is released and client phasing is cleared for the
        // arrived player.
        assertFalse(DreamshiftTransitionSnapshot.isReady());
        assertFalse(DreamshiftPhasingState.isClientPhasing(local().method_5667()));
        assertEquals(18000L, host.client().field_1687.method_8532());
        assertEquals(1.0F, host.client().field_1687.method_8478(1.0F));
    }

    @Test
    void slippageFacesAndTheRenderStatusReachTheClient() {
        // Two stacked blocks three along x, with the player turned to yaw -90 to face them, give
        // the create command a wall; exactly one face must reach the client.
        class_2338 wall = host.player().method_24515().method_10069(3, 0, 0);
        host.player().method_51469().method_8501(wall, class_2246.field_10360.method_9564());
        host.player().method_51469().method_8501(wall.method_10084(), class_2246.field_10360.method_9564());
        host.player().method_36456(-90.0F);
        host.run("dreamshift slippage create");
        assertEquals(1, ClientSlippageState.faces().size());
        assertEquals(dimension(), ClientSlippageState.currentDimension());
        assertTrue(ClientSlippageCutout.hasAnySlits());
        // render-status reads client state back into chat; the test expects the baked-model mode
        // under default config.
        assertTrue(host.run("dreamshift slippage render-status").contains("[chat]   Slit terrain (client): VANILLA_BAKED_MODEL"));
        host.run("dreamshift slippage remove");
        assertTrue(ClientSlippageState.isEmpty());
        assertFalse(ClientSlippageCutout.hasAnySlits());
    }

    @Test
    void scriptedBookAndSoundsReachTheClient() {
        List<UUID> closed = new ArrayList<>();
        // A server-side receiver registered by the test records each token the client sends back
        // when a book closes.
        NetworkManager.registerReceiver(NetworkManager.c2s(), DreamshiftNetwork.SCRIPTED_BOOK_CLOSED, (buf, context) -> closed.add(buf.method_10790()));
        UUID token = UUID.randomUUID();
        DreamshiftNetwork.sendScriptedBook(host.player(), token, class_2561.method_43470("Ledger"), List.of(class_2561.method_43470("one"), class_2561.method_43470("two")), true);
        // The book screen is open straight after the send, without a tick.
        class_3872 book = assertInstanceOf(class_3872.class, host.client().field_1755);
        assertEquals("Ledger", book.method_25440().getString());
        assertEquals("two", book.bookAccess().method_17561(1).getString());
        host.closeScreen();
        assertNull(host.client().field_1755);
        // The first book was sent with true and answers on close; the second, sent with false,
        // must add no token when closed.
        assertEquals(List.of(token), closed, "answered once");
        DreamshiftNetwork.sendScriptedBook(host.player(), UUID.randomUUID(), class_2561.method_43470("Note"), List.of(class_2561.method_43470("")), false);
        host.closeScreen();
        assertEquals(List.of(token), closed);

        String track = ModSoundEvents.MUSIC_INSTANT_LN.getId().toString();
        DreamshiftNetwork.sendDreamspaceMusicPlay(host.player(), ModSoundEvents.MUSIC_INSTANT_LN.getId());
        // The music starts on the 50th tick after the packet: nothing has started after 49 ticks,
        // and it is playing after one more.
        host.tick(49);
        assertFalse(sounds().stream().anyMatch(s -> s.startsWith(track)));
        host.tick();
        assertTrue(host.client().method_1483().playing().toString().contains(track));
        DreamshiftNetwork.sendDreamspaceMusicStop(host.player());
        // Stop takes effect at once, with no tick in between.
        assertTrue(host.client().method_1483().playing().isEmpty());

        String reveal = ModSoundEvents.INSTANT_LN_REVEAL.getId().toString();
        long now = host.client().field_1687.method_8510();
        UUID session = UUID.randomUUID();
        // Start time is 3 ticks ahead; after 2 ticks it must still be waiting.
        DreamshiftNetwork.sendScriptedSoundtrackPlay(host.player(), session, dimension(), ModSoundEvents.INSTANT_LN_REVEAL.getId(), now + 3, 100);
        host.tick(2);
        assertFalse(sounds().stream().anyMatch(s -> s.startsWith(reveal)), "waits for its start time");
        // Stopping the session before its start time means it never starts, even after that time
        // has passed.
        DreamshiftNetwork.sendScriptedSoundtrackStop(host.player(), session);
        host.tick(3);
        assertFalse(sounds().stream().anyMatch(s -> s.startsWith(reveal)), "stopped before it started");
        // A start time of now, already behind the client's clock after the earlier ticks, plays at
        // once instead of being dropped.
        DreamshiftNetwork.sendScriptedSoundtrackPlay(host.player(), UUID.randomUUID(), dimension(), ModSoundEvents.INSTANT_LN_REVEAL.getId(), now, 100);
        host.tick();
        assertTrue(sounds().stream().anyMatch(s -> s.startsWith(reveal)), "joined late, it plays at once");
    }

    @Test
    void scriptedMovesAndEffectsReachTheClient() {
        class_243 at = local().method_19538();
        // A drag of 4 blocks along x over 4 ticks: collisions are bypassed while it runs, the
        // client is 2 blocks along after 2 ticks, and after 4 ticks the server's player has
        // followed to the end.
        DreamshiftNetwork.sendLostHomesDragStart(host.player(), at, at.method_1031(4.0, 0.0, 0.0), 4);
        assertTrue(DreamshiftPhasingState.shouldBypassBlockCollisions(local()));
        host.tick(2);
        assertEquals(at.method_1031(2.0, 0.0, 0.0), local().method_19538());
        host.tick(2);
        assertEquals(at.method_1031(4.0, 0.0, 0.0), host.player().method_19538(), "the server follows the dragged client");
        DreamshiftNetwork.sendLostHomesDragStop(host.player());
        assertFalse(DreamshiftPhasingState.shouldBypassBlockCollisions(local()));

        at = local().method_19538();
        // The reveal sound starts at once, the client reaches the first target 2 ticks later with
        // its grip active, and it reaches the second target 4 ticks after that with the grip
        // released.
        DreamshiftNetwork.sendBonzeLadderSnatchStart(host.player(), at, at.method_1031(0.0, 2.0, 0.0), 4, 2, at.method_1031(-4.0, 2.0, 0.0), 2, -1, 0.0);
        assertTrue(sounds().get(sounds().size() - 1).startsWith(ModSoundEvents.INSTANT_LN_REVEAL.getId().toString()));
        host.tick(2);
        assertEquals(at.method_1031(0.0, 2.0, 0.0), local().method_19538());
        assertTrue(BonzeLadderSnatchClient.isGripActive());
        host.tick(4);
        assertEquals(at.method_1031(-4.0, 2.0, 0.0), local().method_19538());
        assertFalse(BonzeLadderSnatchClient.isGripActive());
        DreamshiftNetwork.sendBonzeLadderSnatchStop(host.player());
        assertFalse(DreamshiftPhasingState.shouldBypassBlockCollisions(local()));

        class_2960 snapshot = Dreamshift.id("instant_ln_impact_snapshot");
        long now = host.client().field_1687.method_8510();
        // Starts now for a dimension other than the client's, so even after 3 ticks and a frame
        // the snapshot texture must not exist.
        DreamshiftNetwork.sendInstantLnJumpscareStart(host.player(), UUID.randomUUID(), class_1937.field_25180, now, 40, 2);
        host.tick(3);
        host.client().renderFrame(0.0F);
        assertFalse(host.client().method_1531().isRegistered(snapshot), "a jumpscare for another dimension is dropped");
        UUID session = UUID.randomUUID();
        // Impact 3 ticks ahead: after 1 tick no texture exists, after 2 more the rendered frame
        // registers it, and stop frees it at once.
        DreamshiftNetwork.sendInstantLnJumpscareStart(host.player(), session, dimension(), now + 3, 40, 2);
        host.tick();
        host.client().renderFrame(0.0F);
        assertFalse(host.client().method_1531().isRegistered(snapshot), "nothing before the impact");
        host.tick(2);
        host.client().renderFrame(0.0F);
        assertTrue(host.client().method_1531().isRegistered(snapshot), "the impact frame is kept");
        DreamshiftNetwork.sendInstantLnJumpscareStop(host.player(), session);
        assertFalse(host.client().method_1531().isRegistered(snapshot));

        class_3218 level = host.player().method_51469();
        class_2338 chest = new class_2338(2, 64, 2), table = new class_2338(-2, 64, 2);
        level.method_8438(new class_2595(chest, class_2246.field_10124.method_9564()));
        level.method_8501(table, class_2246.field_9980.method_9564());
        DreamshiftNetwork.sendRealityFractureStart(host.player(), chest);
        assertTrue(sounds().get(sounds().size() - 1).startsWith(ModSoundEvents.INDUSTRIAL_REBIRTH_CHEST.getId().toString()));
        assertTrue(RealityFractureRenderer.shouldSuppressOptimizedChestModel(chest));
        // After 20 ticks the breaking chest draws vertices; after 35 more, 55 in all, the chest
        // model is no longer suppressed.
        host.tick(20);
        assertTrue(frameVertices() > 0, "the chest breaks apart");
        host.tick(35);
        assertFalse(RealityFractureRenderer.shouldSuppressOptimizedChestModel(chest), "the fracture runs its course");
        // The table at -2, 64, 2 lies in section -1, 4, 0, since each coordinate is divided by 16
        // and rounded down. The section must be clean before the tool starts, so the dirty mark
        // checked next comes from the tool.
        assertFalse(host.client().field_1769.dirtySections().contains(List.of(-1, 4, 0)));
        DreamshiftNetwork.sendFracturedToolStart(host.player(), dimension(), table);
        assertTrue(FracturedWorkstationRenderer.shouldSuppressModel(table));
        assertTrue(host.client().field_1769.dirtySections().contains(List.of(-1, 4, 0)), "its chunk section is rebuilt without it");
        DreamshiftNetwork.sendFracturedToolStop(host.player(), dimension(), table);
        assertFalse(FracturedWorkstationRenderer.shouldSuppressModel(table));

        UUID charger = UUID.randomUUID();
        // Each effect is checked in one frame: vertices while charging, none after stop, vertices
        // for the zap bolt, and none 3 ticks later.
        DreamshiftNetwork.sendDystopicUpbringChargeStart(host.player(), charger, dimension(), chest, 20);
        assertTrue(frameVertices() > 0, "the charging rose glows");
        DreamshiftNetwork.sendDystopicUpbringChargeStop(host.player(), charger);
        assertEquals(0, frameVertices());
        DreamshiftNetwork.sendDystopicUpbringZap(host.player(), dimension(), class_243.method_24953(chest), at, 7L, 3);
        assertTrue(frameVertices() > 0, "the zap bolt");
        host.tick(3);
        assertEquals(0, frameVertices());
    }

    /**
     * The counter runs across all drawing, so its difference over one renderFrame call is what
     * that frame drew.
     */
    static long frameVertices() {
        long before = class_286.drawnVertices();
        host.client().renderFrame(0.0F);
        return class_286.drawnVertices() - before;
    }
}
