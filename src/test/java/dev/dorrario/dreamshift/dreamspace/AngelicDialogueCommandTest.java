/*
 * Drives the angelic dialogue command through a scripted host. Two dreamspaces are written as
 * datapack folders, the player slips into the journeys station, and the host ticks until a
 * response prompt is the last message sent. The test then answers choices in order, checking that
 * only currently offered choices produce replies, and that waking returns the player to
 * class_1937.field_25179 at y 64 after which further choices are ignored.
 */
package dev.dorrario.dreamshift.dreamspace;

import static org.junit.jupiter.api.Assertions.*;

import dev.dorrario.dreamshift.world.DreamspaceRegistry;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /dreamshift dialogue angelic <choice> answers the Angelic Station observer's offered choices. */
class AngelicDialogueCommandTest {
    /**
     * The dimension key is derived from the station id and is used to look up the angelic level
     * once the server has created it.
     */
    static final class_5321<class_1937> ANGELIC = DreamspaceRegistry.dimensionKeyFor(JourneyAngelicStationFlow.ANGELIC_STATION_ID);

    static void world(Path dir, String name) throws Exception {
        // Each dreamspace gets a region folder holding a one-character region file and a
        // dreamspace.json whose spawn is (16, -60, 16).
        Path region = Files.createDirectories(dir.resolve("world/datapacks/t/data/dreamshift/dreamspaces/" + name + "/region"));
        Files.writeString(region.resolve("r.0.0.mca"), "x");
        Files.writeString(region.resolveSibling("dreamspace.json"), "{\"spawnPos\": {\"x\": 16, \"y\": -60, \"z\": 16}}");
    }

    static String last(Launcher host) {
        List<String> sent = host.sent();
        // It returns an empty string when nothing has been sent, so the startsWith check in the
        // loop works before any output.
        return sent.isEmpty() ? "" : sent.get(sent.size() - 1);
    }

    @Test
    void offeredChoicesAreAnsweredAndWakingEndsTheScene(@TempDir Path dir) throws Exception {
        world(dir, "journeys_station");
        world(dir, "angelic_station");
        Launcher host = Launcher.start(dir);
        host.run("/dreamshift slip dreamshift:journeys_station");
        // This runs for up to 600 ticks, and once the angelic level exists each tick fills the 21
        // by 21 square at y -53 from (6, 6) to (26, 26) with one block state.
        for (int i = 0; i < 600 && !last(host).startsWith("[chat] Respond: "); i++) {
            class_3218 angelic = host.server().method_3847(ANGELIC);
            if (angelic != null) for (class_2338 pos : class_2338.method_10097(new class_2338(6, -53, 6), new class_2338(26, -53, 26)))
                angelic.method_8501(pos, class_2246.field_10360.method_9564());
            host.tick();
        }
        // who_are_you answers with two lines, but repeating it, or sending what_happened before it
        // is offered, produces nothing.
        assertEquals(List.of("[chat] Someone who noticed you were still here.", "[chat] Respond: [Why help me?]"), host.run("/dreamshift dialogue angelic who_are_you", 0));
        assertEquals(List.of(), host.run("/dreamshift dialogue angelic who_are_you", 0));
        assertEquals(List.of(), host.run("/dreamshift dialogue angelic what_happened", 0));
        host.run("/dreamshift dialogue angelic why_help", 0);
        assertEquals("[chat] Respond: [Where am I?]  [What happened?]", last(host));
        host.run("/dreamshift dialogue angelic what_happened", 0);
        host.run("/dreamshift dialogue angelic it_crashed", 0);
        assertEquals("[chat] Respond: [Wake me up.]  [I need more time.]  [I don't believe you.]", last(host));
        assertEquals(List.of("[chat] This will hurt less than staying."), host.run("/dreamshift dialogue angelic wake_me_up", 0));
        // Six ticks give the wake time to take effect before the test checks the level, the height
        // of 64 and method_6032 at 19.0.
        host.tick(6);
        assertEquals(class_1937.field_25179, host.player().method_37908().method_27983());
        assertEquals(64.0, host.player().method_23318(), 1e-6);
        assertEquals(19.0F, host.player().method_6032());
        // After waking, the remaining choice produces no reply.
        assertEquals(List.of(), host.run("/dreamshift dialogue angelic need_more_time", 0));
        host.stop();
    }
}
