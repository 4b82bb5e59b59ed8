/*
 * Runs eight authored encounters on one launched host that all tests share; start writes each
 * world's dreamspace.json with a single encounter whose id is the world name. A test enters its
 * world with enter, which slips by command and keeps laying a floor at y 63 until the player
 * arrives. The test then steers the player with moves, looks, block edits and ticks. It checks
 * observer positions and appearances, health and the newest sent messages. leave returns the
 * player to the overworld only if still in a dreamspace, because several encounters wake the
 * player themselves.
 */
package dev.dorrario.dreamshift.dreamspace.encounter;

import static org.junit.jupiter.api.Assertions.*;

import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.entity.DreamspaceCeilingLegEntity;
import dev.dorrario.dreamshift.entity.DreamspaceObserverEntity;
import dev.dorrario.dreamshift.entity.StillLifeEntity;
import dev.dorrario.dreamshift.world.DreamspaceRegistry;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.StreamSupport;
import net.minecraft.*;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Observer stalker, timezones, offices underground, unauthorized church, route 66 hitchhiker, whirl gap exit door,
 * lost homes and still life escape, each run in its own small authored world. */
class AuthoredEncountersTest {
    @TempDir static Path dir;
    static Launcher host;

    /**
     * Its arguments are doubles, so every value prints with a decimal point: v(0.5, 64, 3.5) gives
     * {"x":0.5,"y":64.0,"z":3.5}.
     */
    static String v(double x, double y, double z) { return "{\"x\":" + x + ",\"y\":" + y + ",\"z\":" + z + "}"; }

    /**
     * extra goes between spawnYaw and encounters, so a non-empty extra must end in a comma, as
     * quillmarsh's does; the encounter id is always the world name.
     */
    static void world(String name, String extra, String encounter) throws Exception {
        Path root = Files.createDirectories(dir.resolve("world/datapacks/j25/data/dreamshift/dreamspaces/" + name + "/region"));
        Files.writeString(root.resolve("r.0.0.mca"), "x");
        Files.writeString(root.resolveSibling("dreamspace.json"), "{\"spawnPos\":" + v(0, 64, 0) + ",\"spawnYaw\":0," + extra
                + "\"encounters\":[{\"id\":\"" + name + "\"," + encounter + "}]}");
    }

    @BeforeAll
    static void start() throws Exception {
        // The player starts about 3 blocks short of triggerPos, outside triggerRadius 1; this
        // world sets no type key.
        world("j25_stalker", "", "\"triggerPos\":" + v(0.5, 64, 3.5) + ",\"triggerRadius\":1,\"revealPos\":" + v(0.5, 64, 8.5)
                + ",\"revealDelayTicks\":2,\"stepTicks\":2,\"damage\":2");
        // endRodBounds is the two-block column at x 3, z 0 from y 64 to 65, where the test places
        // its rod.
        world("j25_timezones", "", "\"type\":\"timezones_scripted\",\"observerPos\":" + v(0.5, 64, 4.5) + ",\"observerLookRadius\":6,\"countdownTicks\":2"
                + ",\"endRodBounds\":{\"min\":" + v(3, 64, 0) + ",\"max\":" + v(3, 65, 0) + "},\"dreamcatcherPos\":" + v(0.5, 64, 6.5)
                + ",\"dreamcatcherHitDelayTicks\":0,\"dreamcatcherDamage\":3");
        world("j25_offices", "", "\"type\":\"offices_underground_scripted\",\"paperPos\":" + v(2.5, 64, 0.5) + ",\"paperName\":\"Memo\""
                + ",\"observerPos\":" + v(2.5, 70, 0.5) + ",\"preAttackDelayTicks\":2,\"legCount\":2,\"legGrowTicks\":2,\"damage\":1");
        world("j25_church", "", "\"type\":\"unauthorized_church_scripted\",\"observerSpawns\":[{\"pos\":" + v(0.5, 64, 6.5) + "}]"
                + ",\"dreamcatcherPos\":" + v(0.5, 64, -6.5) + ",\"dreamcatcherLookDelayTicks\":2,\"dreamcatcherDamage\":4,\"returnChance\":1");
        // pointA and pointB lie 6 blocks apart along x, both at z 6.5.
        world("j25_route66", "", "\"type\":\"route_66_hitchhiker_scripted\",\"pointA\":" + v(0.5, 64, 6.5) + ",\"pointB\":" + v(6.5, 64, 6.5)
                + ",\"walkSpeed\":0.5,\"messageIntervalTicks\":5,\"escalationTicks\":12,\"countdownTicks\":40,\"chaseStartDistance\":4,\"chaseSpeed\":0.5");
        world("j25_whirl", "", "\"type\":\"whirl_gap_scripted\",\"patrolPoints\":[" + v(3.5, 64, 3.5) + "," + v(3.5, 64, 6.5) + "]"
                + ",\"walkSpeed\":0.5,\"messageRadius\":4,\"noticePauseTicks\":5,\"doorPos\":" + v(0, 64, 3) + ",\"tooltipTicks\":3");
        world("j25_homes", "", "\"type\":\"lost_homes_scripted\",\"openingTooltipTicks\":2,\"safetyCompletionTicks\":3"
                + ",\"apartmentBounds\":{\"min\":" + v(-2, 64, -2) + ",\"max\":" + v(2, 66, 2) + "},\"exteriorDoorPositions\":[" + v(0, 64, -3) + "]"
                + ",\"topFloorBounds\":{\"min\":" + v(20, 80, 20) + ",\"max\":" + v(21, 81, 21) + "},\"observerSpawns\":[{\"pos\":" + v(10.5, 70, 10.5) + "}]"
                + ",\"stillLifeSpawnPos\":" + v(-15.5, 64, 0.5) + ",\"stillLifeChaseSpeed\":0.01,\"stillLifeSoundPositions\":[" + v(0.5, 64, 0.5) + "]"
                + ",\"balconyBounds\":{\"min\":" + v(4, 64, -1) + ",\"max\":" + v(6, 66, 1) + "},\"balconyGraceTicks\":2"
                + ",\"balconySafeYawMin\":0,\"balconySafeYawMax\":90,\"balconyPullOffset\":" + v(0, 5, 0) + ",\"balconyPullTicks\":3");
        // extra adds the authored still life quill at (0.5, 64, 8.5), which the still_life_escape
        // encounter names through stillLifeId.
        world("j25_quillmarsh", "\"authored_still_lifes\":[{\"id\":\"quill\",\"position\":" + v(0.5, 64, 8.5)
                + ",\"texture\":\"dreamshift:textures/entity/quill.png\",\"corruptionSeed\":1}],",
                "\"type\":\"still_life_escape\",\"stillLifeId\":\"quill\",\"rumbleRadius\":12,\"transformationRadius\":6"
                + ",\"eyesTexture\":\"dreamshift:textures/entity/quill_eyes.png\",\"rumbleSound\":\"dreamshift:still_life_ambient\""
                + ",\"transformationSound\":\"dreamshift:still_life_ambient\",\"chaseSpeed\":0.5,\"contactRange\":1"
                + ",\"escapeLadderBounds\":{\"min\":" + v(-3, 64, -3) + ",\"max\":" + v(-3, 70, -3) + "},\"initialYankVector\":" + v(0, 0, 1)
                + ",\"snatchVector\":" + v(0, 0, 3));
        host = Launcher.start(dir);
        DreamshiftConfig.get().allowSlipFromRandom = false;
    }

    @AfterEach
    void leave() {
        if (DreamspaceRegistry.isDreamspaceDimension(host.player().method_37908().method_27983())) host.run("dreamshift return");
        host.tick();
    }

    /**
     * The floor spans x -8 to 8 and z -8 to 12 at y 63, 17 by 21 blocks, which covers +z points
     * such as z 8.5; unlike DreamChainsTest, it is relaid on every tick of the wait.
     */
    static class_3218 enter(String name) {
        class_5321<class_1937> key = DreamspaceRegistry.dimensionKeyFor(new class_2960("dreamshift", name));
        host.run("dreamshift slip dreamshift:" + name);
        for (int i = 0; i < 200 && host.player().method_37908().method_27983() != key; i++) {
            class_3218 level = host.server().method_3847(key);
            if (level != null) for (class_2338 pos : class_2338.method_10097(new class_2338(-8, 63, -8), new class_2338(8, 63, 12)))
                level.method_8501(pos, class_2246.field_10360.method_9564());
            host.tick();
        }
        assertEquals(key, host.player().method_37908().method_27983());
        return host.player().method_51469();
    }

    /**
     * Players are filtered out so that tests can read encounter entities by index; get(0) expects
     * the encounter's entity to come first.
     */
    static List<class_1297> entities(class_3218 level) {
        return StreamSupport.stream(level.method_27909().spliterator(), false).filter(e -> !(e instanceof class_3222)).toList();
    }

    static List<DreamspaceObserverEntity> observers(class_3218 level) {
        return entities(level).stream().filter(e -> e instanceof DreamspaceObserverEntity).map(e -> (DreamspaceObserverEntity) e).toList();
    }

    /**
     * Sets the block at lower and the same block one above with class_2323.field_10946 set to
     * class_2756.field_12609, which gives the two-block door that the whirl and homes tests use.
     */
    static void door(class_3218 level, class_2338 lower, class_2248 block) {
        level.method_8501(lower, block.method_9564());
        level.method_8501(lower.method_10084(), block.method_9564().method_11657(class_2323.field_10946, class_2756.field_12609));
    }

    static class_1799 named(String name) {
        return new class_1799(class_1802.field_8407).method_7977(class_2561.method_43470(name));
    }

    static String last() { return host.sent().get(host.sent().size() - 1); }

    static boolean inOverworld() { return host.player().method_37908().method_27983() == class_1937.field_25179; }

    /**
     * Fails unless there is exactly one observer, at exactly that position and with that
     * appearance, and returns it for further checks.
     */
    static DreamspaceObserverEntity only(class_3218 level, double x, double y, double z, DreamspaceObserverEntity.Appearance appearance) {
        List<DreamspaceObserverEntity> observers = observers(level);
        assertEquals(1, observers.size(), observers::toString);
        assertEquals(new class_243(x, y, z), observers.get(0).method_19538());
        assertEquals(appearance, observers.get(0).getAppearance());
        return observers.get(0);
    }

    static void assertWokenWith(float health) {
        assertEquals(class_1937.field_25179, host.player().method_37908().method_27983());
        assertEquals(health, host.player().method_6032());
    }

    @Test
    void observerStalkerRevealsPastTheTriggerHitsAndStepsIn() {
        class_3218 level = enter("j25_stalker");
        float health = host.player().method_6032();
        // At spawn, outside the trigger, three ticks bring no observer.
        host.tick(3);
        assertEquals(List.of(), observers(level));
        host.move(0, 0, 3);
        // Three ticks cover revealDelayTicks 2; the observer shows at revealPos and has done no
        // damage yet.
        host.tick(3);
        DreamspaceObserverEntity observer = only(level, 0.5, 64, 8.5, DreamspaceObserverEntity.Appearance.WHITE);
        assertEquals(health, host.player().method_6032());
        // After eight more ticks the player has taken damage 2 and been pushed along +z past z 5,
        // and the observer has stepped from z 8.5 to the trigger point at z 3.5.
        host.tick(8);
        assertEquals(health - 2, host.player().method_6032());
        assertTrue(host.player().method_23321() > 5, "knocked back along +z");
        assertEquals(new class_243(0.5, 64, 3.5), observer.method_19538());
    }

    @Test
    void timezonesClockInCountdownShattersRodsAndTheDreamcatcherWakesThePlayer() {
        class_3218 level = enter("j25_timezones");
        class_2338 rod = new class_2338(3, 64, 0);
        // (3, 64, 0) lies inside endRodBounds; the test later checks that this block has been
        // emptied.
        level.method_8501(rod, class_2246.field_10455.method_9564());
        float health = host.player().method_6032();
        host.tick(2);
        only(level, 0.5, 64, 4.5, DreamspaceObserverEntity.Appearance.TIMEZONES_OBSERVER);
        assertEquals("[action bar] 0/2 Collect your Employee Card", last());
        // A field_8407 stack named CLOCK IN in the inventory moves the objective to 1/2.
        host.player().method_31548().method_7394(named("CLOCK IN"));
        host.tick();
        assertEquals("[action bar] 1/2 Check in at the front desk", last());
        // Three ticks, past countdownTicks 2, empty the rod block and bring the dreamcatcher to
        // dreamcatcherPos (0.5, 64, 6.5).
        host.tick(3);
        assertTrue(level.method_8320(rod).method_26215());
        assertEquals("[action bar] did you see that?", last());
        only(level, 0.5, 64, 6.5, DreamspaceObserverEntity.Appearance.DREAMCATCHER);
        // With dreamcatcherHitDelayTicks 0, ten ticks are enough for the dreamcatcher to wake the
        // player with its 3 damage.
        host.tick(10);
        assertWokenWith(health - 3);
    }

    @Test
    void officesUndergroundPaperCallsTheCeilingWatcherWhoseLegsPullThePlayerOut() {
        class_3218 level = enter("j25_offices");
        float health = host.player().method_6032();
        level.method_8501(new class_2338(0, 64, 2), class_2246.field_10034.method_9564());
        // Opening and closing the chest at (0, 64, 2) drops the paper as an item entity at
        // paperPos, the only non-player entity at that point.
        host.useOn(new class_2338(0, 64, 2));
        host.tick();
        host.closeScreen();
        class_1542 paper = (class_1542) entities(level).get(0);
        assertEquals(new class_243(2.5, 64, 0.5), paper.method_19538());
        // Two blocks along +x reach the paper; picking it up puts Memo in slot 0 and brings the
        // observer to the ceiling at (2.5, 70, 0.5).
        host.move(2, 0, 0);
        host.tick();
        assertEquals("Memo", host.player().method_31548().field_7547.get(0).method_7964().getString());
        assertTrue(only(level, 2.5, 70, 0.5, DreamspaceObserverEntity.Appearance.BLACK).isCeilingPose());
        host.look(0, -90);
        // After the look, four ticks grow legCount 2 legs; eight more wake the player with damage
        // 1 and leave no entity behind.
        host.tick(4);
        assertEquals(2, entities(level).stream().filter(e -> e instanceof DreamspaceCeilingLegEntity).count());
        host.tick(8);
        assertWokenWith(health - 1);
        assertEquals(List.of(), entities(level));
    }

    @Test
    void unauthorizedChurchSermonCallsObserversAndTheDreamcatcherStrikesWhenTheyAreUnwatched() {
        class_3218 level = enter("j25_church");
        float health = host.player().method_6032();
        host.tick();
        assertEquals("[action bar] 0/2 Begin your sermon", last());
        // A plain class_3916 menu, not a chest block, is opened and closed to begin the sermon.
        host.player().openMenu(new class_3916(1, new class_1277(1)), class_2561.method_43473());
        host.player().closeContainer();
        host.tick(2);
        assertEquals("[action bar] 1/2 Gather your audience", last());
        only(level, 0.5, 64, 6.5, DreamspaceObserverEntity.Appearance.WHITE);
        // Turning to yaw 180 brings the church dreamcatcher to dreamcatcherPos on the -z side, at
        // z -6.5; 12 ticks later it wakes the player with damage 4.
        host.look(180, 0);
        host.tick();
        only(level, 0.5, 64, -6.5, DreamspaceObserverEntity.Appearance.UNAUTHORIZED_CHURCH_DREAMCATCHER);
        host.tick(12);
        assertWokenWith(health - 4);
    }

    @Test
    void route66HitchhikerPleadsCountsDownAndCatchesThePlayer() {
        class_3218 level = enter("j25_route66");
        // mark counts the messages sent before the encounter, so later checks read only the
        // encounter's lines.
        int mark = host.sent().size();
        host.tick(6);
        DreamspaceObserverEntity hitchhiker = (DreamspaceObserverEntity) entities(level).get(0);
        assertEquals(DreamspaceObserverEntity.Appearance.HITCHHIKER, hitchhiker.getAppearance());
        // After 6 ticks the hitchhiker has walked from pointA to exactly pointB.
        assertEquals(new class_243(6.5, 64, 6.5), hitchhiker.method_19538(), "walked from point A to point B");
        for (int i = 0; i < 100 && !inOverworld(); i++) host.tick();
        assertTrue(inOverworld());
        // The nine lines after mark are fixed: two pleas, a refusal, then countdown numbers mixed
        // with distance lines that start at chaseStartDistance 4.
        assertEquals(List.of("[chat] Hey.", "[chat] You headed anywhere?", "[chat] Fine.", "[chat] 5", "[action bar] 4 blocks away",
                "[chat] 4", "[action bar] 3 blocks away", "[action bar] 2 blocks away", "[action bar] 1 block away"), host.sent().subList(mark, mark + 9));
        // Once the player has left, the level holds no entity.
        assertEquals(List.of(), entities(level));
    }

    @Test
    void whirlGapNeighborGreetsAndItsDoorLeadsBackWithATrace() {
        class_3218 level = enter("j25_whirl");
        int mark = host.sent().size();
        host.tick(5);
        DreamspaceObserverEntity neighbor = (DreamspaceObserverEntity) entities(level).get(0);
        assertEquals(DreamspaceObserverEntity.Appearance.WHIRL_GAP, neighbor.getAppearance());
        assertTrue(host.sent().contains("[action bar] Is that water at the bottom?"));
        // The newest line is an empty action bar, sent after the water tooltip.
        assertEquals("[action bar] ", last());
        // The greeting uses a curly apostrophe, so the compared string must hold that exact
        // character.
        String greeting = "[chat] We don’t ever get visitors here.";
        assertFalse(host.sent().subList(mark, host.sent().size()).contains(greeting));
        // Moving one block on x and on z toward the patrol brings exactly one greeting.
        host.move(1, 0, 1);
        host.tick(3);
        assertEquals(1, host.sent().subList(mark, host.sent().size()).stream().filter(greeting::equals).count());
        door(level, new class_2338(0, 64, 3), class_2246.field_22103);
        // The door is used at its upper half, (0, 65, 3), and wakes the player within one tick.
        host.useOn(new class_2338(0, 65, 3));
        host.tick();
        assertTrue(inOverworld());
        class_3218 overworld = host.server().method_30002();
        // The trace keeps the door's offset from the player: (-1, 0, 2) from the return spot (0, 64, 0).
        assertTrue(overworld.method_8320(new class_2338(-1, 64, 2)).method_11654(class_2323.field_10945));
        assertEquals(class_2756.field_12609, overworld.method_8320(new class_2338(-1, 65, 2)).method_11654(class_2323.field_10946));
    }

    @Test
    void lostHomesShelterThenBalconyDragWakesThePlayer() {
        class_3218 level = enter("j25_homes");
        // Puts a door at the single exteriorDoorPositions entry (0, 64, -3) before the safety
        // timer runs.
        door(level, new class_2338(0, 64, -3), class_2246.field_10149);
        int mark = host.sent().size();
        host.tick(8);
        // The light tooltip was sent before mark, during entry.
        assertTrue(host.sent().subList(0, mark).contains("[action bar] What’s that light coming from."));
        // Within eight ticks, safety goes from 0/1 to 1/1 under safetyCompletionTicks 3 and then
        // Inspect light source follows.
        assertEquals(List.of("[action bar] 0/1 Find safety.", "[action bar] 1/1 Find safety.", "[action bar] 0/1 Inspect light source"),
                host.sent().subList(mark, host.sent().size()));
        assertTrue(entities(level).get(0) instanceof StillLifeEntity);
        // Five blocks along +x put the player inside balconyBounds (x 4 to 6); while the player
        // faces within the safe yaw range of 0 to 90, the player is not woken.
        host.move(5, 0, 0);
        host.tick(3);
        assertFalse(inOverworld(), "facing the safe way on the balcony");
        // Yaw -90 is outside that range; after balconyGraceTicks 2 the player is pulled above y
        // 66, and two ticks later the player is woken.
        host.look(-90, 0);
        host.tick(2);
        assertTrue(host.player().method_23318() > 66, "dragged up off the balcony");
        host.tick(2);
        assertTrue(inOverworld());
    }

    @Test
    void stillLifeEscapeRumblesTransformsAndCatchesThePlayer() {
        class_3218 level = enter("j25_quillmarsh");
        // The player starts about 8 blocks from the quill, inside rumbleRadius 12, so the quill
        // rumbles.
        host.tick(2);
        StillLifeEntity quill = (StillLifeEntity) entities(level).get(0);
        assertEquals(StillLifeEntity.EyeRevealState.RUMBLING, quill.getEyeRevealState());
        // Three blocks closer, about 5 away, is inside transformationRadius 6, so the eyes glow
        // and the chase begins.
        host.move(0, 0, 3);
        host.tick();
        assertEquals(StillLifeEntity.EyeRevealState.GLOWING, quill.getEyeRevealState());
        assertTrue(quill.isScriptedChaseActive());
        assertEquals("[action bar] 0/1 Escape Quillmarsh", last());
        host.tick(4);
        assertTrue(inOverworld());
        assertEquals(new class_243(0.5, 64, 8.5), quill.method_19538(), "the vacated world resets its Still Life");
        assertEquals(StillLifeEntity.EyeRevealState.OFF, quill.getEyeRevealState());
    }
}
