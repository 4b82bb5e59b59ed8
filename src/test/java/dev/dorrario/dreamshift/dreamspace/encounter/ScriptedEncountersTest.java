/*
 * Runs five scripted encounters end to end through a Launcher host started on a temp directory.
 * start writes one data pack world per encounter, plus a pool of seven books, before the host
 * starts. Each test then calls enter to slip in and lay a floor, ticks the host and checks action
 * bar messages, observers, day time, health, position or inventory. The static host, dir and mark
 * are shared by all tests, and leave sends the player home after each one so the next enter begins
 * from the overworld.
 */
package dev.dorrario.dreamshift.dreamspace.encounter;

import static org.junit.jupiter.api.Assertions.*;

import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.entity.DreamspaceObserverEntity;
import dev.dorrario.dreamshift.entity.DreamspaceObserverEntity.Appearance;
import dev.dorrario.dreamshift.registry.ModItems;
import dev.dorrario.dreamshift.world.DreamspaceRegistry;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;
import net.minecraft.*;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Dystopian studio, dystopic upbring, unified oblivion, instant ln, paragraph aisle, each in its own authored world. */
class ScriptedEncountersTest {
    /**
     * Index 0 is the central shelf, 1 to 3 the west, and 4 to 6 the east; start splits them with
     * shelves, and enter places field_40276 at each for the paragraph aisle.
     */
    static final List<class_2338> SHELVES = List.of(new class_2338(0, 64, -6), new class_2338(-6, 64, 2), new class_2338(-6, 64, 8),
            new class_2338(-6, 64, 14), new class_2338(6, 64, 2), new class_2338(6, 64, 8), new class_2338(6, 64, 14));
    @TempDir static Path dir;
    static Launcher host;
    static int mark;

    /**
     * Builds a JSON object with single quotes, which world later turns into double quotes; doubles
     * print with a fraction, so v(0, 64, 0) yields {'x':0.0,'y':64.0,'z':0.0}.
     */
    static String v(double x, double y, double z) { return "{'x':" + x + ",'y':" + y + ",'z':" + z + "}"; }

    static String box(int x0, int y0, int z0, int x1, int y1, int z1) { return "{'min':" + v(x0, y0, z0) + ",'max':" + v(x1, y1, z1) + "}"; }

    static String shelves(int from, int to) {
        // Serializes SHELVES from index from up to, but not including, to as a JSON array of v
        // objects.
        return SHELVES.subList(from, to).stream().map(p -> v(p.method_10263(), p.method_10264(), p.method_10260())).collect(Collectors.joining(",", "[", "]"));
    }

    // Encounters run only in packaged worlds of the dreamshift namespace (custom_dreamspaces refuse them), so each is a data pack world.
    static void world(String name, String type, String fields) throws Exception {
        // Each world lives under datapacks/j25/data/dreamshift/dreamspaces/<name>, with a
        // one-character r.0.0.mca written into its region folder.
        Path root = Files.createDirectories(dir.resolve("world/datapacks/j25/data/dreamshift/dreamspaces/" + name + "/region"));
        Files.writeString(root.resolve("r.0.0.mca"), "x");
        // dreamspace.json sits beside region, with one encounter whose type gets a _scripted
        // suffix. Every single quote becomes a double quote, so no field text may contain an
        // apostrophe.
        Files.writeString(root.resolveSibling("dreamspace.json"), ("{'spawnPos':" + v(0, 64, 0) + ",'spawnYaw':180,'encounters':[{'id':'"
                + name + "','type':'" + type + "_scripted'," + fields + "}]}").replace('\'', '"'));
    }

    @BeforeAll
    static void start() throws Exception {
        // Studio: one party anchor, two counter spawns, a tree box and a reveal spot; the test
        // expects one observer standing at the reveal spot after a tick.
        world("studio", "dystopian_studio", "'partyBounds':" + box(-8, 63, 8, -5, 65, 11) + ",'partyCount':1,'poolAnchors':[{'pos':"
                + v(-6.5, 64, 9.5) + "}],'counterSpawns':[{'pos':" + v(7.5, 64, 0.5) + "},{'pos':" + v(7.5, 64, 3.5) + "}],'treeBounds':"
                + box(-1, 64, -1, 1, 65, 1) + ",'presenceMessage':'Someone is here.','revealPos':" + v(0.5, 64, 5.5) + ",'windupTicks':2");
        world("upbring", "dystopic_upbring", "'observerPos':" + v(0.5, 64, -4.5) + ",'observerYaw':0,'observerPitch':0,'glanceYaw':90,'glancePitch':10,"
                + "'glanceTurnTicks':2,'finaleBounds':" + box(-1, 64, 3, 1, 65, 4) + ",'rosePos':" + v(0, 64, 5) + ",'finaleHoldTicks':5");
        world("oblivion", "unified_oblivion", "'noteChestPos':" + v(0, 64, 2) + ",'noteItemName':'Note','observerSpawnPos':" + v(0.5, 60, 8.5)
                + ",'observerRiseY':64,'observerRiseSpeed':1,'observerChaseSpeed':0.5,'regionTooltips':[{'id':'hall','bounds':" + box(-1, 64, -1, 1, 65, 1)
                + ",'text':'(A quiet hall)','durationTicks':3}]");
        // Instant: the cues switch day time to 6000, 18000, 1000 and so on every 10 ticks; the
        // test reads these values as the nights pass.
        world("instant", "instant_ln", "'soundtrack':'dreamshift:s','revealSound':'dreamshift:r','jumpscareSound':'dreamshift:j','impactSound':'dreamshift:i',"
                + "'gatherTicks':2,'soundtrackTicks':60,'timeCues':[{'tick':0,'dayTime':6000},{'tick':10,'dayTime':18000},{'tick':20,'dayTime':1000},"
                + "{'tick':30,'dayTime':18000},{'tick':40,'dayTime':1000},{'tick':50,'dayTime':18000}],'firstNightTick':10,'firstRevealTick':12,"
                + "'firstDawnTick':20,'secondNightTick':30,'secondRevealTick':32,'secondDawnTick':40,'attackTick':50,'intrusionTick':52,'finaleTick':53,"
                + "'impactTick':55,'returnTick':60,'streetlightObservers':[{'pos':" + v(6.5, 64, 6.5) + "},{'pos':" + v(-5.5, 64, 6.5) + "},{'pos':"
                + v(0.5, 64, 12.5) + "}]");
        // Paragraph aisle: bookPool dreamshift:aisle names the aisle.json written below, and
        // returnLectern at 0,64,20 is the block the last test uses after the seventh book.
        world("paragraph_aisle", "paragraph_aisle", "'bookPool':'dreamshift:aisle','returnLectern':" + v(0, 64, 20) + ",'centralShelves':" + shelves(0, 1)
                + ",'westShelves':" + shelves(1, 4) + ",'eastShelves':" + shelves(4, 7) + ",'threatAnchors':[" + v(0.5, 64, -11.5) + ","
                + v(10.5, 64, 24.5) + "," + v(-10.5, 64, 24.5) + "," + v(11.5, 64, -11.5) + "],'seams':[{'first':" + v(9.5, 64, 28.5)
                + ",'second':" + v(-9.5, 64, 28.5) + ",'minProgress':9}],'lightZones':[]");
        StringBuilder books = new StringBuilder("{\"books\":[");
        // Seven books titled Book 1 to Book 7, each with one page; the last test checks that they
        // are handed out in that order.
        for (int n = 1; n <= 7; n++) books.append(n > 1 ? "," : "").append("{\"title\":\"Book ").append(n).append("\",\"pages\":[\"Read by ${player}\"]}");
        Path pool = Files.createDirectories(dir.resolve("world/datapacks/j25/data/dreamshift/paragraph_aisle_book_pools"));
        Files.writeString(pool.resolve("aisle.json"), books + "]}");
        // The host starts only after all files exist, so the data pack is present when it loads;
        // allowSlipFromRandom is then set false on the live config.
        host = Launcher.start(dir);
        DreamshiftConfig.get().allowSlipFromRandom = false;
    }

    @AfterEach
    void leave() {
        // Returns only when the player is not already in field_25179, then ticks once so the
        // return takes effect.
        if (!home()) host.run("dreamshift return");
        host.tick();
    }

    // Slips into the world as the command does; the host has no terrain, so a floor is laid once the level exists.
    static class_3218 enter(String name) {
        // Records how many messages were sent so far, so shown covers only this visit.
        mark = host.sent().size();
        class_5321<class_1937> key = DreamspaceRegistry.dimensionKeyFor(new class_2960("dreamshift", name));
        host.run("dreamshift slip dreamshift:" + name);
        // Ticks up to 200 times until the player's world key matches. The floor goes in once the
        // level exists and the block at 0,63,0 is still method_26215, which keeps the fill from
        // repeating.
        for (int i = 0; i < 200 && host.player().method_37908().method_27983() != key; i++) {
            class_3218 level = host.server().method_3847(key);
            if (level != null && level.method_8320(new class_2338(0, 63, 0)).method_26215()) {
                // The floor spans x -12 to 12 and z -12 to 30, covering every position the
                // encounters use, including the lectern at z 20.
                for (class_2338 pos : class_2338.method_10097(new class_2338(-12, 63, -12), new class_2338(12, 63, 30)))
                    level.method_8501(pos, class_2246.field_10360.method_9564());
                if (name.equals("paragraph_aisle")) SHELVES.forEach(pos -> level.method_8501(pos, class_2246.field_40276.method_9564()));
            }
            host.tick();
        }
        // Fails if the slip has not finished within the 200 ticks.
        assertEquals(key, host.player().method_37908().method_27983());
        return host.player().method_51469();
    }

    static List<String> shown() { return host.sent().subList(mark, host.sent().size()); }

    static List<DreamspaceObserverEntity> observers(class_3218 level) {
        // Keeps only DreamspaceObserverEntity instances whose method_31481 is false.
        return StreamSupport.stream(level.method_27909().spliterator(), false)
                .filter(e -> e instanceof DreamspaceObserverEntity && !e.method_31481()).map(e -> (DreamspaceObserverEntity) e).toList();
    }

    static boolean home() { return host.player().method_37908().method_27983() == class_1937.field_25179; }

    static void until(BooleanSupplier done, int ticks) {
        // Stops early once done holds; on failure the message lists every action bar line since
        // enter.
        for (int i = 0; i < ticks && !done.getAsBoolean(); i++) host.tick();
        assertTrue(done.getAsBoolean(), () -> shown().toString());
    }

    @Test
    void dystopianStudioThrowsAtThePlayerWhoStoodByTheTreeAndLooked() {
        class_3218 level = enter("studio");
        // One tick in, the presence message must already show, with the studio figure first and
        // two DREAMCATCHER counter figures after it.
        host.tick();
        assertTrue(shown().contains("[action bar] Someone is here."), shown()::toString);
        List<DreamspaceObserverEntity> observers = observers(level);
        assertEquals(List.of(Appearance.DYSTOPIAN_STUDIO, Appearance.DREAMCATCHER, Appearance.DREAMCATCHER), observers.stream().map(DreamspaceObserverEntity::getAppearance).toList());
        // The first counter figure moved, unseen behind the player, to the reveal spot.
        assertTrue(observers.stream().anyMatch(o -> o.method_19538().equals(new class_243(0.5, 64, 5.5))));
        // Five more ticks must not send the player home; only after the client yaw is set to 0
        // does the return happen, within 40 ticks, at 0.5,64,0.5.
        host.tick(5);
        assertFalse(home());
        host.client().field_1724.method_36456(0.0F);
        until(ScriptedEncountersTest::home, 40);
        assertEquals(new class_243(0.5, 64, 0.5), host.player().method_19538());
    }

    @Test
    void dystopicUpbringGlancesThenZapsThePlayerWhoStaysWithTheRose() {
        class_3218 level = enter("upbring");
        // Three ticks cover glanceTurnTicks 2, after which the observer's method_5791 equals the
        // configured glanceYaw of 90.
        host.tick(3);
        assertEquals(90.0F, observers(level).get(0).method_5791());
        // Moving 3 along z from spawn puts the player at z 3, inside the finale box that runs from
        // z 3 to 4.
        host.move(0, 0, 3);
        host.tick();
        assertEquals("[action bar] Stay with the rose.", shown().get(shown().size() - 1));
        until(ScriptedEncountersTest::home, 20);
        // The return leaves method_6032 at 19.0F.
        assertEquals(19.0F, host.player().method_6032());
    }

    @Test
    void unifiedOblivionShowsItsRegionThenTheNoteSummonsAChaserThatCatches() {
        class_3218 level = enter("oblivion");
        host.tick();
        // The expected text lacks the parentheses of the configured '(A quiet hall)'.
        assertTrue(shown().contains("[action bar] A quiet hall"), shown()::toString);
        host.tick(5);
        // No observer exists until the note is taken.
        assertEquals(List.of(), observers(level));
        // The note taken from the chest beside the player.
        host.player().method_31548().method_7394(new class_1799(class_1802.field_8407).method_7977(class_2561.method_43470("Note")));
        host.tick();
        assertEquals(Appearance.WHITE, observers(level).get(0).getAppearance());
        assertEquals("[action bar] Something answered from the middle.", shown().get(shown().size() - 1));
        // The chaser must bring the player home within 40 ticks, and RUN. must have been shown
        // along the way.
        until(ScriptedEncountersTest::home, 40);
        assertTrue(shown().contains("[action bar] RUN."), shown()::toString);
    }

    @Test
    void instantLnRunsItsNightsAndReturnsThePlayer() {
        class_3218 level = enter("instant");
        host.tick(3);
        // Three ticks in, the client day time follows the tick 0 cue of 6000.
        assertEquals(6000L, host.client().field_1687.method_8532());
        assertEquals(List.of(), observers(level));
        until(() -> !observers(level).isEmpty(), 20);
        assertEquals(18000L, host.client().field_1687.method_8532());
        // During the first night the three streetlight observers stand exactly at their configured
        // spots.
        assertTrue(observers(level).stream().map(DreamspaceObserverEntity::method_19538).toList().containsAll(
                List.of(new class_243(6.5, 64, 6.5), new class_243(-5.5, 64, 6.5), new class_243(0.5, 64, 12.5))));
        // They vanish at dawn, when day time reads 1000; the return by tick 60 leaves the player
        // below 20.0F method_6032.
        until(() -> observers(level).isEmpty(), 20);
        assertEquals(1000L, host.client().field_1687.method_8532());
        until(ScriptedEncountersTest::home, 60);
        assertTrue(host.player().method_6032() < 20.0F);
    }

    @Test
    void paragraphAisleHandsOutSevenBooksWakesTheThreatAndRewardsTheIndex() {
        class_3218 level = enter("paragraph_aisle");
        for (int n = 1; n <= 7; n++) {
            // Each round uses the first shelf still marked filled, so a consumed shelf is never
            // picked again.
            class_2338 shelf = SHELVES.stream().filter(pos -> level.method_8320(pos).method_11654(class_7714.field_41308.get(0))).findFirst().orElseThrow();
            assertEquals(class_1269.field_5814, host.useOn(shelf));
            host.tick();
            // The opened screen's title shows which book was handed out, checked against the order
            // in the pool.
            assertEquals("Book " + n, host.client().field_1755.method_25440().getString());
            host.closeScreen();
            host.tick();
            // Closing the book must post the progress counter as the latest message.
            assertEquals("[action bar] [" + n + " / 7]", shown().get(shown().size() - 1));
            // The PARAGRAPH_AISLE threat must be absent after books 1 and 2 and present from book
            // 3 on.
            assertEquals(n >= 3, observers(level).stream().anyMatch(o -> o.getAppearance() == Appearance.PARAGRAPH_AISLE), "threat after book " + n);
        }
        // Using the return lectern after the seventh book starts the ending; within 80 ticks the
        // player is home with the closing message and an UNWRITTEN_INDEX in field_7547.
        assertEquals(class_1269.field_5814, host.useOn(new class_2338(0, 64, 20)));
        until(ScriptedEncountersTest::home, 80);
        assertTrue(shown().contains("[action bar] ACCOUNT CLOSED — The library no longer recognizes you as a visitor."), shown()::toString);
        assertTrue(host.player().method_31548().field_7547.stream().anyMatch(stack -> stack.method_7909() == ModItems.UNWRITTEN_INDEX.get()));
    }
}
