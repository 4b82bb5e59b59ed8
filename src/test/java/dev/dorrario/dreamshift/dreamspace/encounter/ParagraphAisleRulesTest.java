/*
 * Calls the static helpers of ParagraphAisleRules directly, checking book numbering, movement
 * alert deltas, alert clamping and stage scaling, catch permission and threat speed.
 */
package dev.dorrario.dreamshift.dreamspace.encounter;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ParagraphAisleRulesTest {
    @Test
    void bookNumbersFollowProgressUpToSeven() {
        // Progress 0 to 6 maps to book progress + 1; 7 and -1 both throw IllegalArgumentException.
        assertEquals(1, ParagraphAisleRules.nextBookNumber(0));
        assertEquals(7, ParagraphAisleRules.nextBookNumber(6));
        assertThrows(IllegalArgumentException.class, () -> ParagraphAisleRules.nextBookNumber(7));
        assertThrows(IllegalArgumentException.class, () -> ParagraphAisleRules.nextBookNumber(-1));
    }

    @Test
    void standingStillCalmsWhileSprintingAlertsMost() {
        // Standing still must give a negative delta, and walking a smaller positive one than
        // sprinting.
        double still = ParagraphAisleRules.movementDelta(false, true);
        double walk = ParagraphAisleRules.movementDelta(true, false);
        double sprint = ParagraphAisleRules.movementDelta(true, true);
        assertTrue(still < 0 && 0 < walk && walk < sprint);
    }

    @Test
    void alertIsCappedAt45BeforeBookThreeAndScaledByStage() {
        // Worked numbers from 44 plus 10: stage 2 stops at 45; stage 4 adds the full 10 for 54;
        // stage 3 adds 7.5 for 51.5; stage 7 adds 17.5 for 61.5; stage 6 from 99 clamps at 100.
        assertEquals(45.0, ParagraphAisleRules.applyAlert(44.0, 10.0, 2));
        // 0.1 minus 5 is floored at 0.0 rather than going negative.
        assertEquals(0.0, ParagraphAisleRules.applyAlert(0.1, -5.0, 0));
        assertEquals(54.0, ParagraphAisleRules.applyAlert(44.0, 10.0, 4));
        assertEquals(51.5, ParagraphAisleRules.applyAlert(44.0, 10.0, 3));
        assertEquals(61.5, ParagraphAisleRules.applyAlert(44.0, 10.0, 7));
        assertEquals(100.0, ParagraphAisleRules.applyAlert(99.0, 10.0, 6));
    }

    @Test
    void readingAndGraceProtectFromCatch() {
        // Reading blocks a catch outright; otherwise the second value must reach the third, so 99
        // against 100 fails and 100 against 100 passes.
        assertFalse(ParagraphAisleRules.canCatch(true, 100, 0));
        assertFalse(ParagraphAisleRules.canCatch(false, 99, 100));
        assertTrue(ParagraphAisleRules.canCatch(false, 100, 100));
    }

    @Test
    void huntingThreatMovesFaster() {
        assertTrue(ParagraphAisleRules.threatAdvanceSpeed(true) > ParagraphAisleRules.threatAdvanceSpeed(false));
    }
}
