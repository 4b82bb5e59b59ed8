/*
 * Builds one shared server with two custom dreamspaces, scored with a track, a stop-item name and
 * music bounds, and unscored with an empty config. Each test joins a new player whose client side
 * records play packets as sound ids and stop packets as a marker. The player is then moved, or its
 * suppression toggled, and the server ticked to see exactly which packets go out.
 */
package dev.dorrario.dreamshift.music;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import dev.architectury.networking.NetworkManager;
import dev.architectury.platform.Platform;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;
import dev.dorrario.dreamshift.registry.ModSoundEvents;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_5363;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DreamspaceMusicManagerTest {
    /**
     * Recorded for every stop packet; it cannot clash with a namespace:path sound id.
     */
    private static final String STOP = "stop";

    /**
     * Static so the static server setup can use it; all tests in the class share the one folder.
     */
    @TempDir
    static Path dir;
    static MinecraftServer server;
    static class_3218 scored;
    static class_3218 unscored;
    /**
     * JUnit makes a new instance per test, so each test starts with an empty list.
     */
    final List<String> sent = new ArrayList<>();
    class_3222 player;

    @BeforeAll
    static void startServer() throws Exception {
        Platform.setGameFolder(dir);
        // Both dreamspace folders are written before the server is created and before the
        // manager's init.
        customWorld("scored", """
                {"musicTrack": "dreamshift:scored_theme", "musicStopItemName": "Hush",
                 "musicBounds": {"min": {"x": 0, "y": 0, "z": 0}, "max": {"x": 10, "y": 100, "z": 10}}}""");
        customWorld("unscored", "{}");
        ModSoundEvents.init();
        server = new MinecraftServer(dir, 1L);
        // The overworld's registry entry is reused as the stem for both custom levels.
        class_5363 stem = server.method_30611().<class_5363>method_30530(class_7924.field_41224).method_10223(new class_2960("minecraft", "overworld"));
        // The level ids use the dreamshiftcustom namespace with the folder names as paths.
        scored = server.createLevel(class_5321.method_29179(class_7924.field_41223, new class_2960("dreamshiftcustom", "scored")), stem);
        unscored = server.createLevel(class_5321.method_29179(class_7924.field_41223, new class_2960("dreamshiftcustom", "unscored")), stem);
        DreamspaceMusicManager.init();
    }

    private static void customWorld(String name, String json) throws Exception {
        Path root = Files.createDirectories(dir.resolve("custom_dreamspaces/" + name + "/region"));
        Files.writeString(root.resolve("r.0.0.mca"), "x");
        Files.writeString(root.resolveSibling("dreamspace.json"), json);
    }

    @BeforeEach
    void join() {
        player = new class_3222(server, server.method_30002(), new GameProfile(UUID.randomUUID(), "Tester"));
        server.method_3760().placeNewPlayer(player);
        player.method_5875(true);
        // Connects a client side for this player; the play receiver records the sound id read from
        // the packet, and the stop receiver records the marker.
        NetworkManager.connectClient(() -> player, () -> player);
        NetworkManager.registerReceiver(NetworkManager.s2c(), DreamshiftNetwork.DREAMSPACE_MUSIC_PLAY, (buf, context) -> sent.add(buf.method_10810().toString()));
        NetworkManager.registerReceiver(NetworkManager.s2c(), DreamshiftNetwork.DREAMSPACE_MUSIC_STOP, (buf, context) -> sent.add(STOP));
    }

    /**
     * Clears earlier packets, places the player at the given x and ticks once, returning a copy
     * that later clears cannot change.
     */
    private List<String> tickAt(double x) {
        sent.clear();
        player.method_5814(x, 64.0, 5.5);
        server.tickServer();
        return List.copyOf(sent);
    }

    @Test
    void worldTrackPlaysInsideItsBoundsUnlessTheStopPaperIsCarried() {
        player.method_14251(scored, 5.5, 64.0, 5.5, 0f, 0f);
        // Entering the world sends its track at once, before any tick.
        assertEquals(List.of("dreamshift:scored_theme"), sent);
        // x 10.5 still counts as inside bounds whose max x is 10, and staying inside sends nothing
        // new; x 11.5 is outside and stops the track.
        assertEquals(List.of(), tickAt(10.5));
        assertEquals(List.of(STOP), tickAt(11.5));
        assertEquals(List.of("dreamshift:scored_theme"), tickAt(5.5));

        // A stack renamed to the configured stop-item name, Hush, stops the track even inside the
        // bounds.
        player.method_31548().method_7394(new class_1799(class_1802.field_8407).method_7977(class_2561.method_43470("Hush")));
        assertEquals(List.of(STOP), tickAt(5.5));
    }

    @Test
    void worldsWithoutATrackKeepOneRandomTrack() {
        player.method_14251(unscored, 5.5, 64.0, 5.5, 0f, 0f);
        // Without a configured track, exactly one track is picked from the mod's track list.
        assertEquals(1, sent.size());
        assertTrue(ModSoundEvents.DREAMSPACE_MUSIC_TRACKS.stream().anyMatch(t -> t.getId().toString().equals(sent.get(0))));
        // A later tick sends nothing, so the random pick is kept and not drawn again.
        assertEquals(List.of(), tickAt(5.5));
    }

    @Test
    void scriptedSuppressionSilencesUntilLifted() {
        player.method_14251(unscored, 5.5, 64.0, 5.5, 0f, 0f);
        sent.clear();
        DreamspaceMusicManager.setScriptedMusicSuppressed(player, true);
        // Turning suppression on sends the stop packet right away, without waiting for a tick.
        assertEquals(List.of(STOP), sent);
        assertEquals(List.of(), tickAt(5.5));
        DreamspaceMusicManager.setScriptedMusicSuppressed(player, false);
        // Once suppression is lifted, the next tick sends one play packet again.
        assertEquals(1, tickAt(5.5).size());
    }
}
