/*
 * Drives the Angelic Station dialogue directly on a bare MinecraftServer with two worlds and no
 * launched host. The player is placed in Journey's Station, transferred, and answers by calling
 * handleDialogueChoice, which returns 1 for an accepted choice and 0 otherwise. last reads the
 * prompts from the player's sent messages.
 */
package dev.dorrario.dreamshift.dreamspace;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import dev.architectury.platform.Platform;
import dev.dorrario.dreamshift.Dreamshift;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.minecraft.class_1657;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_5363;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JourneyAngelicStationFlowTest {
    @TempDir Path dir;
    class_3222 player;

    /**
     * Each world gets its own folder with a region file, a dreamspace.json with spawn (16, -60,
     * 16) and an empty level.dat.
     */
    private void world(String name) throws Exception {
        Path root = Files.createDirectories(dir.resolve("world/datapacks/t/data/dreamshift/dreamspaces/" + name + "/region"));
        Files.writeString(root.resolve("r.0.0.mca"), "x");
        Files.writeString(root.getParent().resolve("dreamspace.json"), "{\"spawnPos\": {\"x\": 16, \"y\": -60, \"z\": 16}}");
        Files.writeString(root.getParent().resolve("level.dat"), "");
    }

    private int choose(String id) {
        return JourneyAngelicStationFlow.handleDialogueChoice(player, id);
    }

    /**
     * back counts from the newest message, 0 being the newest; with no more than back messages it
     * returns "", so the waiting loop can run before anything has been sent.
     */
    private String last(int back) {
        List<class_1657.SentMessage> sent = player.sentMessages();
        return sent.size() <= back ? "" : sent.get(sent.size() - 1 - back).text().getString();
    }

    @Test
    void theAngelicDialogueAcceptsOnlyOfferedChoicesOnceAndWakingEndsIt() throws Exception {
        // The game folder and the world files are in place before init runs and before the server
        // is built.
        Platform.setGameFolder(dir);
        world("journeys_station");
        world("angelic_station");
        Dreamshift.init();
        MinecraftServer server = new MinecraftServer(dir, 1L);
        // The entry looked up under minecraft:overworld is passed to createLevel for Journey's
        // Station.
        class_5363 stem = server.method_30611().method_30530(class_7924.field_41224).method_10223(new class_2960("minecraft:overworld"));
        class_3218 journey = server.createLevel(class_5321.method_29179(class_7924.field_41223, JourneyAngelicStationFlow.JOURNEYS_STATION_ID), stem);
        player = new class_3222(server, server.method_30002(), new GameProfile(UUID.randomUUID(), "P"));
        server.method_3760().placeNewPlayer(player);
        player.method_14251(journey, 0.5, 80, 0.5, 0, 0);
        assertTrue(JourneyAngelicStationFlow.transferToAngelicStation(player));
        server.tickServer();
        class_3218 angelic = player.method_51469();
        assertEquals(JourneyAngelicStationFlow.ANGELIC_STATION_ID, angelic.method_27983().method_29177());
        // Lays a 21 by 21 floor at y -53, with x and z from 6 to 26, centered on x 16, z 16.
        for (class_2338 pos : class_2338.method_10097(new class_2338(6, -53, 6), new class_2338(26, -53, 26)))
            angelic.method_8652(pos, class_2246.field_10360.method_9564(), 3);
        // Before the prompt appears, even an offered choice is refused.
        assertEquals(0, choose("where_am_i"));
        for (int i = 0; i < 150 && !last(0).startsWith("Respond: "); i++) server.tickServer();
        assertEquals("Respond: [Where am I?]  [What happened?]  [Who are you?]", last(0));

        // is_this_real isn't offered yet and nope is unknown, so both give 0; where_am_i is
        // accepted once and refused the second time.
        assertEquals(0, choose("is_this_real"));
        assertEquals(0, choose("nope"));
        assertEquals(1, choose("where_am_i"));
        assertEquals(0, choose("where_am_i"));
        assertEquals("Respond: [Is this real?]  [I was at another station.]", last(0));
        assertEquals(1, choose("is_this_real"));
        // After is_this_real, the earlier unused choices come back beside the station reply.
        assertEquals("Respond: [I was at another station.]  [What happened?]  [Who are you?]", last(0));
        assertEquals(1, choose("what_happened"));
        assertEquals(1, choose("it_crashed"));
        // last(1) is the line just before the newest prompt.
        assertEquals("This place is settling around you. You need to wake up now.", last(1));
        assertEquals("Respond: [Wake me up.]  [I need more time.]  [I don't believe you.]", last(0));
        assertEquals(1, choose("wake_me_up"));
        for (int i = 0; i < 6; i++) server.tickServer();
        // Six ticks later health is 19.0 and the player is in another level; the dialogue is over,
        // so need_more_time, offered earlier, is refused.
        assertEquals(19.0F, player.method_6032());
        assertNotEquals(angelic, player.method_51469());
        assertEquals(0, choose("need_more_time"));
    }
}
