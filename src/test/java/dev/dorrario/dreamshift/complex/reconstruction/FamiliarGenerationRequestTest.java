/*
 * Checks how a familiar generation request normalises its constructor input and how chooseBlend
 * picks a blend from the mode, from whether region data is available, and from a random roll. A
 * stub random source returns one fixed value, so each assertion pins a single roll to a single
 * blend.
 */
package dev.dorrario.dreamshift.complex.reconstruction;

import static org.junit.jupiter.api.Assertions.*;

import dev.dorrario.dreamshift.complex.reconstruction.FamiliarGenerationRequest.Blend;
import dev.dorrario.dreamshift.complex.reconstruction.FamiliarGenerationRequest.Mode;
import net.minecraft.*;
import org.junit.jupiter.api.Test;

class FamiliarGenerationRequestTest {
    /**
     * Every int and long call returns value, booleans return false and floats and doubles return
     * 0, while reseeding is ignored, so chooseBlend always sees the same roll.
     */
    static class_5819 roll(int value) {
        return new class_5819() {
            @Override public void method_43052(long seed) { }
            @Override public int method_43048(int bound) { return value; }
            @Override public long method_43055() { return value; }
            @Override public boolean method_43056() { return false; }
            @Override public float method_43057() { return 0; }
            @Override public double method_43058() { return 0; }
        };
    }

    @Test
    void normalisesModeAndRegionIdAndRejectsARegionRequestWithoutId() {
        // A null mode falls back to COMPLEX, and a blank region id becomes null, whereas the
        // region factory rejects a blank id outright.
        FamiliarGenerationRequest request = new FamiliarGenerationRequest(null, "  ");
        assertEquals(Mode.COMPLEX, request.mode());
        assertNull(request.regionId());
        assertThrows(IllegalArgumentException.class, () -> FamiliarGenerationRequest.region(" "));
        assertEquals("r_1", FamiliarGenerationRequest.region("r_1").regionId());
    }

    @Test
    void blendDependsOnModeRegionAvailabilityAndRollBands() {
        assertEquals(Blend.LEGACY, FamiliarGenerationRequest.legacyChunk().chooseBlend(roll(0), false));
        // Without available data, region and random requests fall to GENERIC even at roll 99, and
        // a legacy chunk request is LEGACY regardless of the roll.
        assertEquals(Blend.GENERIC, FamiliarGenerationRequest.region("r").chooseBlend(roll(99), false));
        assertEquals(Blend.GENERIC, FamiliarGenerationRequest.random().chooseBlend(roll(99), false));
        assertEquals(Blend.HYBRID, FamiliarGenerationRequest.region("r").chooseBlend(roll(0), true));
        FamiliarGenerationRequest complex = FamiliarGenerationRequest.complex();
        Blend[] expected = {Blend.GENERIC, Blend.FRAGMENT, Blend.FRAGMENT, Blend.HYBRID, Blend.HYBRID, Blend.HEAVY};
        // Each pair of rolls straddles one COMPLEX band boundary: 23 gives GENERIC and 24 gives
        // FRAGMENT, 51 to 52 moves from FRAGMENT to HYBRID, and 75 to 76 moves from HYBRID to
        // HEAVY.
        int[] rolls = {23, 24, 51, 52, 75, 76};
        for (int i = 0; i < rolls.length; i++) assertEquals(expected[i], complex.chooseBlend(roll(rolls[i]), true), "roll " + rolls[i]);
        assertEquals(Blend.FRAGMENT, FamiliarGenerationRequest.random().chooseBlend(roll(0), true));
    }
}
