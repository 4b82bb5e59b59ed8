/*
 * Checks the byte layout of DreamshiftNetwork's server-to-client senders, plus one
 * client-to-server exchange. connect builds a single server, player and connection once for the
 * whole class. For each send, sent() registers a receiver on the channel, runs the send and stores
 * the captured buffer in buf, and the test then reads the fields back one at a time. After each
 * test, fullyRead asserts that the last captured buffer has no bytes left, so a sender that writes
 * an extra trailing field fails even when every asserted field matched.
 */
package dev.dorrario.dreamshift.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import dev.architectury.networking.NetworkManager;
import dev.architectury.platform.Platform;
import dev.dorrario.dreamshift.slip.DreamshiftTransitionVisual;
import dev.dorrario.dreamshift.slippage.SlippageFace;
import dev.dorrario.dreamshift.slippage.SlippageState;
import dev.dorrario.dreamshift.slippage.SlippageType;
import dev.dorrario.dreamshift.world.DreamspaceWeather;
import io.netty.buffer.Unpooled;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Each packet is captured as the client receives it and read in its client reader's order.
class DreamshiftNetworkTest {
    /**
     * The path holds slashes, so a dimension id that is split or reformatted on the way fails the
     * method_29177 comparisons below.
     */
    private static final class_5321<class_1937> DIM =
            class_5321.method_29179(class_7924.field_41223, new class_2960("dreamshift", "instances/x/y"));
    private static final class_2960 TRACK = new class_2960("dreamshift", "music.dreamspace.old_doll");
    /**
     * Random per run and reused by each packet that carries a UUID, so a sender that writes a
     * fixed id would not match.
     */
    private static final UUID ID = UUID.randomUUID();

    @TempDir
    static Path dir;
    static class_3222 player;
    /**
     * Set only by sent(); each test must call sent at least once, since fullyRead dereferences it.
     */
    class_2540 buf;

    @BeforeAll
    static void connect() {
        Platform.setGameFolder(dir);
        MinecraftServer server = new MinecraftServer(dir, 1L);
        player = new class_3222(server, server.method_30002(), new GameProfile(UUID.randomUUID(), "Tester"));
        server.method_3760().placeNewPlayer(player);
        // Both suppliers hand over the one test player that every send below addresses.
        NetworkManager.connectClient(() -> player, () -> player);
    }

    /**
     * Only the buffer from a test's last sent() call is checked here, because each call replaces
     * buf; earlier buffers in the same test are checked field by field but not for leftovers.
     */
    @AfterEach
    void fullyRead() {
        assertEquals(0, buf.buffer().readableBytes());
    }

    /**
     * Delivery must happen inside send.run(), because the one-slot array is read right after it;
     * if nothing arrived, buf becomes null and the caller's first read throws. An array is used
     * because the lambda cannot assign a local variable.
     */
    private class_2540 sent(class_2960 channel, Runnable send) {
        class_2540[] received = new class_2540[1];
        // Registered before the send runs, so the packet cannot arrive with no receiver in place.
        NetworkManager.registerReceiver(NetworkManager.s2c(), channel, (b, context) -> received[0] = b);
        send.run();
        buf = received[0];
        return buf;
    }

    /**
     * Reads x, y and z as three doubles in that order, so (1.5, 2.5, 3.5) matches only if the
     * sender wrote its components in the same order.
     */
    private static class_243 vec(class_2540 b) {
        return new class_243(b.readDouble(), b.readDouble(), b.readDouble());
    }

    @Test
    void slippagePacketsCarryWholeFaces() {
        SlippageFace open = new SlippageFace(class_1937.field_25179, new class_2338(3, -60, 9), class_2350.field_11035,
                UUID.randomUUID(), SlippageType.PIXEL_SLIT, SlippageState.PORTAL_OPEN, 1, 0.25f, new class_2960("dreamshiftcustom", "a"));
        // The same face with a different state and a null target world, so both a present and an
        // absent target id must survive the round trip.
        SlippageFace dormant = open.withState(SlippageState.DORMANT_PIXEL).withTargetWorldId(null);

        // Layout is the dimension id, the face count (2 here), then each face in list order.
        class_2540 b = sent(DreamshiftNetwork.SLIPPAGE_SYNC, () -> DreamshiftNetwork.sendSlippageSync(player, DIM, List.of(open, dormant)));
        assertEquals(DIM.method_29177(), b.method_10810());
        assertEquals(2, b.method_10816());
        assertEquals(open, SlippageFace.read(b));
        assertEquals(dormant, SlippageFace.read(b));

        b = sent(DreamshiftNetwork.SLIPPAGE_ADD_OR_UPDATE, () -> DreamshiftNetwork.sendSlippageAddOrUpdate(player, open));
        assertEquals(open, SlippageFace.read(b));

        // Removal carries nothing but the face's UUID.
        b = sent(DreamshiftNetwork.SLIPPAGE_REMOVE, () -> DreamshiftNetwork.sendSlippageRemove(player, ID));
        assertEquals(ID, b.method_10790());
    }

    @Test
    void transitionAndEnvironmentPackets() {
        // The phasing packet is a single boolean; the next sent() call replaces this buffer, so
        // fullyRead does not check it.
        assertTrue(sent(DreamshiftNetwork.PHASING_SYNC, () -> DreamshiftNetwork.sendPhasing(player, true)).readBoolean());

        class_2540 b = sent(DreamshiftNetwork.TRANSITION_MASK_START,
                () -> DreamshiftNetwork.sendTransitionStart(player, DreamshiftTransitionVisual.GLITCH));
        assertEquals(DreamshiftTransitionVisual.GLITCH, b.method_10818(DreamshiftTransitionVisual.class));

        // Layout is the dimension id, the long 18000, then the weather enum.
        b = sent(DreamshiftNetwork.DREAMSPACE_ENVIRONMENT_SYNC,
                () -> DreamshiftNetwork.sendDreamspaceEnvironment(player, DIM, 18_000L, DreamspaceWeather.THUNDER));
        assertEquals(DIM.method_29177(), b.method_10810());
        assertEquals(18_000L, b.readLong());
        assertEquals(DreamspaceWeather.THUNDER, b.method_10818(DreamspaceWeather.class));
    }

    @Test
    void clientCapabilitiesComeBackInTheRenderStatus() {
        // Server receivers are registered before the client sends, so the capabilities packet has
        // a handler when it arrives.
        DreamshiftNetwork.registerServerReceivers();
        NetworkManager.sendToServer(DreamshiftNetwork.SLIPPAGE_CLIENT_CAPABILITIES, new class_2540(Unpooled.buffer()).writeBoolean(true));
        class_2540 b = sent(DreamshiftNetwork.SLIPPAGE_RENDER_STATUS, () -> DreamshiftNetwork.sendSlippageRenderStatus(player));
        // The reply holds three booleans, expected as false, true, true after the client reported
        // true.
        assertFalse(b.readBoolean());
        assertTrue(b.readBoolean());
        assertTrue(b.readBoolean());
    }

    @Test
    void soundPackets() {
        assertEquals(TRACK, sent(DreamshiftNetwork.DREAMSPACE_MUSIC_PLAY,
                () -> DreamshiftNetwork.sendDreamspaceMusicPlay(player, TRACK)).method_10810());

        // Order is UUID, dimension id, track id, the long 1234, then 400 via method_10816; both
        // identifiers use one reader, so only the comparison against DIM and TRACK catches a swap.
        class_2540 b = sent(DreamshiftNetwork.SCRIPTED_SOUNDTRACK_PLAY,
                () -> DreamshiftNetwork.sendScriptedSoundtrackPlay(player, ID, DIM, TRACK, 1234L, 400));
        assertEquals(ID, b.method_10790());
        assertEquals(DIM.method_29177(), b.method_10810());
        assertEquals(TRACK, b.method_10810());
        assertEquals(1234L, b.readLong());
        assertEquals(400, b.method_10816());

        assertEquals(ID, sent(DreamshiftNetwork.SCRIPTED_SOUNDTRACK_STOP,
                () -> DreamshiftNetwork.sendScriptedSoundtrackStop(player, ID)).method_10790());

        // The two trailing fields, 60 then 45, use the same reader, so only their values reveal a
        // swap.
        b = sent(DreamshiftNetwork.INSTANT_LN_JUMPSCARE_START,
                () -> DreamshiftNetwork.sendInstantLnJumpscareStart(player, ID, DIM, 99L, 60, 45));
        assertEquals(ID, b.method_10790());
        assertEquals(DIM.method_29177(), b.method_10810());
        assertEquals(99L, b.readLong());
        assertEquals(60, b.method_10816());
        assertEquals(45, b.method_10816());

        assertEquals(ID, sent(DreamshiftNetwork.INSTANT_LN_JUMPSCARE_STOP,
                () -> DreamshiftNetwork.sendInstantLnJumpscareStop(player, ID)).method_10790());
    }

    @Test
    void effectPackets() {
        // Every component differs between a, c and d, so a swapped or reordered vector fails its
        // comparison.
        class_243 a = new class_243(1.5, 2.5, 3.5);
        class_243 c = new class_243(-4.0, 5.0, -6.0);
        class_243 d = new class_243(7.0, 8.0, 9.25);
        class_2338 pos = new class_2338(10, -20, 30);

        class_2540 b = sent(DreamshiftNetwork.LOST_HOMES_DRAG_START, () -> DreamshiftNetwork.sendLostHomesDragStart(player, a, c, 30));
        assertEquals(a, vec(b));
        assertEquals(c, vec(b));
        assertEquals(30, b.method_10816());

        // Eight fields follow the player: a vector, a vector, 12, 5, a vector, 8, 77, and last 2.5
        // read as a double.
        b = sent(DreamshiftNetwork.BONZE_LADDER_SNATCH_START,
                () -> DreamshiftNetwork.sendBonzeLadderSnatchStart(player, a, c, 12, 5, d, 8, 77, 2.5));
        assertEquals(a, vec(b));
        assertEquals(c, vec(b));
        assertEquals(12, b.method_10816());
        assertEquals(5, b.method_10816());
        assertEquals(d, vec(b));
        assertEquals(8, b.method_10816());
        assertEquals(77, b.method_10816());
        assertEquals(2.5, b.readDouble());

        b = sent(DreamshiftNetwork.DYSTOPIC_UPBRING_CHARGE_START,
                () -> DreamshiftNetwork.sendDystopicUpbringChargeStart(player, ID, DIM, pos, 40));
        assertEquals(ID, b.method_10790());
        assertEquals(DIM.method_29177(), b.method_10810());
        assertEquals(pos, b.method_10811());
        assertEquals(40, b.method_10816());

        assertEquals(ID, sent(DreamshiftNetwork.DYSTOPIC_UPBRING_CHARGE_STOP,
                () -> DreamshiftNetwork.sendDystopicUpbringChargeStop(player, ID)).method_10790());

        // A negative long (-5) checks that the signed value comes back unchanged.
        b = sent(DreamshiftNetwork.DYSTOPIC_UPBRING_ZAP, () -> DreamshiftNetwork.sendDystopicUpbringZap(player, DIM, a, c, -5L, 16));
        assertEquals(DIM.method_29177(), b.method_10810());
        assertEquals(a, vec(b));
        assertEquals(c, vec(b));
        assertEquals(-5L, b.readLong());
        assertEquals(16, b.method_10816());

        assertEquals(pos, sent(DreamshiftNetwork.REALITY_FRACTURE_START,
                () -> DreamshiftNetwork.sendRealityFractureStart(player, pos)).method_10811());

        // Start and stop share one layout, dimension id then position; the same flag picks both
        // the channel watched and the sender called, so each send is read on its own channel.
        for (boolean start : new boolean[] {true, false}) {
            b = sent(start ? DreamshiftNetwork.FRACTURED_TOOL_START : DreamshiftNetwork.FRACTURED_TOOL_STOP, () -> {
                if (start) DreamshiftNetwork.sendFracturedToolStart(player, DIM, pos);
                else DreamshiftNetwork.sendFracturedToolStop(player, DIM, pos);
            });
            assertEquals(DIM.method_29177(), b.method_10810());
            assertEquals(pos, b.method_10811());
        }
    }

    @Test
    void scriptedBookSendsItsPagesAfterTheirCount() {
        // Layout is the UUID, the title, a boolean, the page count (2), then the pages in list
        // order; getString compares only the plain text of each.
        class_2540 b = sent(DreamshiftNetwork.SCRIPTED_BOOK_OPEN, () -> DreamshiftNetwork.sendScriptedBook(player, ID,
                class_2561.method_43470("Title"), List.of(class_2561.method_43470("one"), class_2561.method_43470("two")), true));
        assertEquals(ID, b.method_10790());
        assertEquals("Title", b.method_10808().getString());
        assertTrue(b.readBoolean());
        assertEquals(2, b.method_10816());
        assertEquals("one", b.method_10808().getString());
        assertEquals("two", b.method_10808().getString());
    }
}
