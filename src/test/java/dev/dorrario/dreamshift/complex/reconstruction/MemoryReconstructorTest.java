/*
 * Checks the reconstructor that rebuilds a remembered block map with deliberate errors, given
 * protected positions, a seed, a fidelity and a blend. In the cases tested, LEGACY or low fidelity
 * returns the source as is. Otherwise the output is repeatable for a given seed, adds no new
 * positions, keeps protected cells, and leaves the input map unmodified.
 */
package dev.dorrario.dreamshift.complex.reconstruction;

import static org.junit.jupiter.api.Assertions.*;

import dev.dorrario.dreamshift.complex.reconstruction.FamiliarGenerationRequest.Blend;
import java.util.*;
import net.minecraft.*;
import org.junit.jupiter.api.Test;

class MemoryReconstructorTest {
    static final class_2680 PLANKS = class_2246.field_10161.method_9564(), TABLE = class_2246.field_9980.method_9564();

    /**
     * The room is a 12 by 3 by 12 slab of planks at y 66 to 68, which is 432 positions.
     */
    static Map<class_2338, class_2680> room() {
        Map<class_2338, class_2680> source = new HashMap<>();
        for (int x = 0; x < 12; x++) for (int y = 66; y < 69; y++) for (int z = 0; z < 12; z++) source.put(new class_2338(x, y, z), PLANKS);
        return source;
    }

    @Test
    void legacyOrLowFidelityKeepsTheSourceUnchanged() {
        Map<class_2338, class_2680> source = room();
        assertEquals(source, MemoryReconstructor.reconstruct(source, Set.of(), 5, 0.9, Blend.LEGACY));
        // At fidelity 0.19 even HEAVY returns the source unchanged, whereas 0.3 in the next test
        // does change the output.
        assertEquals(source, MemoryReconstructor.reconstruct(source, Set.of(), 5, 0.19, Blend.HEAVY));
    }

    @Test
    void errorsStayInsideTheSourceBoundsAndSpareProtectedCells() {
        Map<class_2338, class_2680> source = room();
        Set<class_2338> guarded = Set.of(new class_2338(3, 67, 3), new class_2338(4, 67, 3), new class_2338(3, 67, 4));
        guarded.forEach(pos -> source.put(pos, TABLE));
        // This immutable snapshot is compared afterwards to show that reconstruct did not modify
        // its argument.
        Map<class_2338, class_2680> copy = Map.copyOf(source);
        Map<class_2338, class_2680> fragment = MemoryReconstructor.reconstruct(source, guarded, 42, 0.3, Blend.FRAGMENT);
        Map<class_2338, class_2680> heavy = MemoryReconstructor.reconstruct(source, guarded, 42, 0.3, Blend.HEAVY);
        assertEquals(copy, source);
        assertEquals(fragment, MemoryReconstructor.reconstruct(source, guarded, 42, 0.3, Blend.FRAGMENT));
        assertNotEquals(fragment, MemoryReconstructor.reconstruct(source, guarded, 43, 0.3, Blend.FRAGMENT));
        for (Map<class_2338, class_2680> result : new Map[] {fragment, heavy}) {
            assertTrue(source.keySet().containsAll(result.keySet()));
            guarded.forEach(pos -> assertEquals(TABLE, result.get(pos)));
            assertEquals(3, result.values().stream().filter(TABLE::equals).count());
        }
        // Out of 432 cells, FRAGMENT at 0.3 must keep fewer than 259.2 and HEAVY more than 345.6,
        // yet HEAVY's key set must still differ from the source.
        assertTrue(fragment.size() < source.size() * 0.6, "fragment keeps " + fragment.size());
        assertTrue(heavy.size() > source.size() * 0.8, "heavy keeps " + heavy.size());
        assertNotEquals(source.keySet(), heavy.keySet());
    }
}
