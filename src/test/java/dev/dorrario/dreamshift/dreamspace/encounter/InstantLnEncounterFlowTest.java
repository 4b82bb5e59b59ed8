/*
 * Tests the pure decision helpers of the Instant Ln encounter flow through a static import, with
 * no server or world. They cover choosing the night phase from tick windows, sizing seeded crowds,
 * grouping players and matching the groups to earlier snapshots, choosing blocks for the finale to
 * break, picking and latching reveal windows, and the numeric gates for spotting, attacking,
 * spawning and advancing the final attacker. Each assertion sits right at a boundary value, so
 * moving any threshold makes a test fail.
 */
package dev.dorrario.dreamshift.dreamspace.encounter;

import static dev.dorrario.dreamshift.dreamspace.encounter.InstantLnEncounterFlow.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2389;
import net.minecraft.class_243;
import net.minecraft.class_2756;
import net.minecraft.class_4262;
import org.junit.jupiter.api.Test;

class InstantLnEncounterFlowTest {
    final UUID a = UUID.randomUUID(), b = UUID.randomUUID(), c = UUID.randomUUID(), d = UUID.randomUUID();

    @Test
    void nightPhasesAreHalfOpenWindowsAndTheEarlierWins() {
        // After the tick come three start/end pairs for the first, second and attack nights; each
        // window includes its start and excludes its end, so 99 comes before the first night and
        // 200 has already left it.
        assertEquals(PHASE_DAYLIGHT, nightPhaseAt(99, 100, 200, 300, 400, 500, 600));
        assertEquals(PHASE_FIRST_NIGHT, nightPhaseAt(100, 100, 200, 300, 400, 500, 600));
        assertEquals(PHASE_DAYLIGHT, nightPhaseAt(200, 100, 200, 300, 400, 500, 600));
        assertEquals(PHASE_SECOND_NIGHT, nightPhaseAt(399, 100, 200, 300, 400, 500, 600));
        assertEquals(PHASE_ATTACK_NIGHT, nightPhaseAt(500, 100, 200, 300, 400, 500, 600));
        assertEquals(PHASE_DAYLIGHT, nightPhaseAt(600, 100, 200, 300, 400, 500, 600));
        // 150 lies in both the first window (100-200) and the overlapping second (150-250), and
        // the first night wins.
        assertEquals(PHASE_FIRST_NIGHT, nightPhaseAt(150, 100, 200, 150, 250, 500, 600));
        assertTrue(isAmbientPhase(PHASE_FIRST_NIGHT) && isAmbientPhase(PHASE_SECOND_NIGHT));
        assertFalse(isAmbientPhase(PHASE_ATTACK_NIGHT) || isAmbientPhase(PHASE_DAYLIGHT));
    }

    @Test
    void onlyTheSecondNightHasASeededCrowd() {
        // In the first night the crowd is one of each, whatever the seed 5 and the bounds 3 to 9.
        assertEquals(new CrowdPopulation(1, 1), populationForPhase(PHASE_FIRST_NIGHT, 5L, 3, 9));
        // Every seed gives a total between 3 and 5, and the same seed always gives the same crowd,
        // so a crowd can be rebuilt from its seed.
        for (long seed = 0; seed < 20; seed++) {
            CrowdPopulation crowd = populationForPhase(PHASE_SECOND_NIGHT, seed, 3, 5);
            assertTrue(crowd.total() >= 3 && crowd.total() <= 5);
            assertEquals(crowd, populationForPhase(PHASE_SECOND_NIGHT, seed, 3, 5));
        }
    }

    @Test
    void ambientCrowdsKeepOneSmileyAndAWhiteDecoyWhereTheFractionsAllow() {
        // Bounds of 1 and 1 still yield one smiley and one white, a total of two.
        assertEquals(new CrowdPopulation(1, 1), ambientPopulation(3L, 1, 1, 0.0, 1.0));
        for (long seed = 0; seed < 20; seed++) {
            CrowdPopulation crowd = ambientPopulation(seed, 2, 6, 0.0, 1.0);
            assertTrue(crowd.smileys() >= 1 && crowd.whites() >= 1);
        }
        // Bounds of 2 and 2 with fractions 0.9 and 1.0 give two smileys and two whites.
        assertEquals(new CrowdPopulation(2, 2), ambientPopulation(3L, 2, 2, 0.9, 1.0));
    }

    @Test
    void playersGroupTransitivelyByHorizontalDistanceAndSharedEnclosure() {
        // LinkedHashMap keeps insertion order, which the component order in the expected list
        // depends on.
        Map<UUID, class_243> positions = new LinkedHashMap<>();
        positions.put(a, new class_243(0, 0, 0));
        // b is 40 higher but only 5 away along x, so height is ignored; a-b and b-c are within 6,
        // and a and c, 10 apart, join only through b, while d at 30 stays alone.
        positions.put(b, new class_243(5, 40, 0));
        positions.put(c, new class_243(10, 0, 0));
        positions.put(d, new class_243(30, 0, 0));
        assertEquals(List.of(Set.of(a, b, c), Set.of(d)), connectedComponents(positions, 6.0));
        // Putting b alone in an enclosure cuts it off from a and c, who then lose their link
        // through b.
        assertEquals(List.of(Set.of(a), Set.of(b), Set.of(c), Set.of(d)),
                connectedComponents(positions, 6.0, Map.of(b, "house")));
        // b and c in the same enclosure stay linked, and a, outside it, is split off.
        assertEquals(List.of(Set.of(a), Set.of(b, c), Set.of(d)),
                connectedComponents(positions, 6.0, Map.of(b, "house", c, "house")));
        // Three different enclosure names leave no pair linked, giving four single-player groups.
        assertEquals(4, connectedComponents(positions, 6.0, Map.of(b, "house", c, "shed", a, "barn")).size());
    }

    @Test
    void groupsMatchByKeptTargetThenNearestLeaderThenOverlap() {
        // a and b share the origin; c is 50 and d 100 along x.
        Map<UUID, class_243> positions = Map.of(a, new class_243(0, 0, 0), b, new class_243(0, 0, 0),
                c, new class_243(50, 0, 0), d, new class_243(100, 0, 0));
        List<Set<UUID>> components = List.of(Set.of(a, b), Set.of(c));
        // The result gives, for each snapshot, the index of its matched component. The second
        // snapshot keeps target a, which is in component 0, so it wins that component even though
        // its position is 90; the first then takes component 1.
        assertEquals(List.of(1, 0), matchComponents(List.of(
                new GroupSnapshot(Set.of(a, b, c), null, new class_243(0, 0, 0)),
                new GroupSnapshot(Set.of(a), a, new class_243(90, 0, 0))), components, positions));
        // With no kept target the snapshot positions decide: 50 sits on c's component and 1 is
        // nearest the pair at the origin.
        assertEquals(List.of(1, 0), matchComponents(List.of(
                new GroupSnapshot(Set.of(a, b, c), null, new class_243(50, 0, 0)),
                new GroupSnapshot(Set.of(a), null, new class_243(1, 0, 0))), components, positions));
        // The first snapshot has neither target nor position and falls back to sharing member a
        // with component 0. The second holds only d, who is in no component, and gets -1 even
        // though its position of 50 matches c.
        assertEquals(List.of(0, -1), matchComponents(List.of(
                new GroupSnapshot(Set.of(a), null, null),
                new GroupSnapshot(Set.of(d), null, new class_243(50, 0, 0))), components, positions));
    }

    @Test
    void finaleBreaksDoorsFirstThenGlassAndBarsOnly() {
        // Lower numbers break first: doors before the two window classes, with Integer.MAX_VALUE
        // for a class that is never targeted.
        assertEquals(0, finaleBreakPriorityBlockClass(class_2323.class));
        assertEquals(1, finaleBreakPriorityBlockClass(class_4262.class));
        assertEquals(1, finaleBreakPriorityBlockClass(class_2389.class));
        assertEquals(Integer.MAX_VALUE, finaleBreakPriorityBlockClass(class_2248.class));
        assertTrue(isFinaleBreakTarget(class_2246.field_10576.method_9564()));
        assertFalse(isFinaleBreakTarget(class_2246.field_10360.method_9564()));
        class_2338 pos = new class_2338(3, 65, 3);
        // With that half value the lower half is pos.method_10074(), so both halves of a door
        // resolve to one position; without it, or for another block, pos is returned unchanged.
        assertEquals(pos.method_10074(), finaleDoorLowerHalf(pos,
                class_2246.field_10149.method_9564().method_11657(class_2323.field_10946, class_2756.field_12609)));
        assertEquals(pos, finaleDoorLowerHalf(pos, class_2246.field_10149.method_9564()));
        assertEquals(pos, finaleDoorLowerHalf(pos, class_2246.field_10360.method_9564()));
    }

    @Test
    void revealWindowsAreGlassOrPanesInOneWallPlane() {
        assertTrue(isRevealApertureBlockClass(class_4262.class) && isRevealApertureBlockClass(class_2389.class));
        assertFalse(isRevealAperture(class_2246.field_10576.method_9564()));
        assertFalse(isRevealAperture(class_2246.field_10149.method_9564()));
        assertFalse(isRevealAperture(class_2246.field_10360.method_9564()));
        class_2338 seed = new class_2338(0, 64, 0);
        // The set holds the seed, the block above it, neighbours at x+1 and z+1, and a separate
        // block at x 5.
        Set<class_2338> windows = Set.of(seed, seed.method_10084(), new class_2338(1, 64, 0), new class_2338(0, 64, 1), new class_2338(5, 64, 0));
        // With the first facing the component joins along x and y but drops z+1; with the second
        // it keeps z+1 and drops x+1, so each facing keeps to one wall plane.
        Set<class_2338> panel = windowComponent(windows, seed, class_2350.field_11043);
        assertEquals(Set.of(seed, seed.method_10084(), new class_2338(1, 64, 0)), panel);
        // A panel covering x 0 and 1 measures 2.0, counting whole blocks along the wall.
        assertEquals(2.0, windowComponentWidth(panel, class_2350.field_11043));
        assertEquals(Set.of(seed, seed.method_10084(), new class_2338(0, 64, 1)), windowComponent(windows, seed, class_2350.field_11034));
        // An eye height of 65.62 falls in the row at y 65, so only the block above the seed
        // counts.
        assertEquals(Set.of(seed.method_10084()), eyeLevelBlocks(panel, 65.62));
        // An aperture is unused only when none of the given positions lies in it; the seed is in
        // the panel, and the block at x 5 is not.
        assertFalse(isUnusedRevealAperture(panel, Set.of(seed)));
        assertTrue(isUnusedRevealAperture(panel, Set.of(new class_2338(5, 64, 0))));
    }

    @Test
    void frontWindowsWinThenLowerScoresAndTheFirstEnclosedApertureLatches() {
        // Arguments are the candidate's front flag and score, then the current best's: a front
        // window beats any score, and between equal flags the lower score wins.
        assertTrue(isBetterRevealAperture(true, 50.0, false, 1.0));
        assertFalse(isBetterRevealAperture(false, 1.0, true, 50.0));
        assertTrue(isBetterRevealAperture(false, 1.0, false, 2.0));
        assertFalse(isBetterRevealAperture(true, 2.0, true, 1.0));
        WindowAperture first = new WindowAperture(new class_243(0, 0, 0), class_2350.field_11043, 2.0, Set.of());
        WindowAperture second = new WindowAperture(new class_243(9, 0, 0), class_2350.field_11035, 1.0, Set.of());
        // An existing latch is kept; otherwise the candidate is latched only when the last flag is
        // true.
        assertNull(latchAperture(null, first, false));
        assertSame(first, latchAperture(null, first, true));
        assertSame(first, latchAperture(first, second, true));
    }

    @Test
    void revealTimingAndMovementFacing() {
        // Progress rises from 0 to 0.352 at tick 2 and holds at 1 once FIRST_REVEAL_TURN_TICKS has
        // passed.
        assertEquals(0.0f, firstRevealTurnProgress(0));
        assertEquals(0.352f, firstRevealTurnProgress(2), 1e-6);
        assertEquals(1.0f, firstRevealTurnProgress(FIRST_REVEAL_TURN_TICKS + 3));
        // -1 means the first window has not broken; otherwise the second breaks four ticks later,
        // at 104 for a break at 100.
        assertFalse(shouldBreakSecondRevealWindow(500, -1));
        assertFalse(shouldBreakSecondRevealWindow(103, 100));
        assertTrue(shouldBreakSecondRevealWindow(104, 100));
        // Movement along +z gives yaw 0 and along -x gives 90; the reverse flag turns each by 180,
        // to -180 and -90.
        assertEquals(0.0f, movementYaw(new class_243(0, 0, 1), false), 1e-4);
        assertEquals(90.0f, movementYaw(new class_243(-1, 0, 0), false), 1e-4);
        assertEquals(-180.0f, movementYaw(new class_243(0, 0, 1), true), 1e-4);
        assertEquals(-90.0f, movementYaw(new class_243(-1, 0, 0), true), 1e-4);
    }

    @Test
    void ambientSearchersSpotAttackAndSpawnByTheirGates() {
        // 16.0 is accepted and 16.1 rejected, 0.5 passes where 0.49 fails, and a true first flag
        // or a false last flag blocks spotting.
        assertTrue(canSpotExposed(false, 16.0, 4.0, 0.5, true));
        assertFalse(canSpotExposed(true, 1.0, 4.0, 1.0, true));
        assertFalse(canSpotExposed(false, 16.1, 4.0, 1.0, true));
        assertFalse(canSpotExposed(false, 1.0, 4.0, 0.49, true));
        assertFalse(canSpotExposed(false, 1.0, 4.0, 1.0, false));
        // A first value of 4.0 passes and 4.1 fails with 2.0 as the second value; a nonzero last
        // argument blocks the attack.
        assertTrue(canAmbientAttack(4.0, 2.0, 0));
        assertFalse(canAmbientAttack(4.1, 2.0, 0) || canAmbientAttack(1.0, 2.0, 1));
        // Rearming starts at 20; 19 is too early.
        assertTrue(shouldRearmExposure(20) && !shouldRearmExposure(19));
        assertTrue(canReserveDoor(false) && !canReserveDoor(true));
        // The flag must be set, and -1.25 is within range while 1.3 is not.
        assertTrue(canUseAmbientPosition(true, -1.25) && !canUseAmbientPosition(true, 1.3) && !canUseAmbientPosition(false, 0));
        List<class_243> players = List.of(new class_243(0, 0, 0), new class_243(20, 0, 0));
        // (10,0,0) is 10 from both players, beyond 8. (5,50,0) is rejected even though it is 50
        // higher, so only horizontal distance counts. With no players any spot is accepted.
        assertTrue(isSpawnFarEnough(players, new class_243(10, 0, 0), 8.0));
        assertFalse(isSpawnFarEnough(players, new class_243(5, 50, 0), 8.0));
        assertTrue(isSpawnFarEnough(List.of(), new class_243(0, 0, 0), 8.0));
        // The attacker advances when the two values are equal, and a final attacker is created
        // only in the attack night.
        assertTrue(shouldAdvanceFinalAttacker(10, 10) && !shouldAdvanceFinalAttacker(9, 10));
        assertTrue(shouldCreateFinalAttacker(PHASE_ATTACK_NIGHT) && !shouldCreateFinalAttacker(PHASE_SECOND_NIGHT));
    }
}
