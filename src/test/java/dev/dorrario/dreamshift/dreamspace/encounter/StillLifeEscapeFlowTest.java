/*
 * Checks StillLifeEscapeFlow.firstContactProgress for moves along the x axis past a sphere
 * centered at (10, 0, 0); contact builds both ends on that axis.
 */
package dev.dorrario.dreamshift.dreamspace.encounter;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.class_243;
import org.junit.jupiter.api.Test;

class StillLifeEscapeFlowTest {
    private static double contact(double startX, double endX, double range) {
        return StillLifeEscapeFlow.firstContactProgress(new class_243(startX, 0, 0), new class_243(endX, 0, 0), new class_243(10, 0, 0), range);
    }

    @Test
    void reportsWhereAMoveFirstEntersTheContactSphere() {
        // Worked cases: 0 to 20 with range 2 first touches at x 8, which is 8/20 = 0.4; starting
        // at 9 is already inside, giving 0.0; stopping at 7, moving away from 20, or not moving
        // all give NaN.
        assertEquals(0.4, contact(0, 20, 2), 1e-9);
        assertEquals(0.0, contact(9, 20, 2));
        assertTrue(Double.isNaN(contact(0, 7, 2)));
        assertTrue(Double.isNaN(contact(20, 30, 2)));
        assertTrue(Double.isNaN(contact(0, 0, 2)));
        // A range of -1 yields 0.5, the fraction at the center itself, 10 of 20.
        assertEquals(0.5, contact(0, 20, -1), 1e-9);
        // A path 5 above the center never comes within 2, so the result is NaN.
        assertTrue(Double.isNaN(StillLifeEscapeFlow.firstContactProgress(
                new class_243(0, 5, 0), new class_243(20, 5, 0), new class_243(10, 0, 0), 2)));
    }
}
