/*
 * Checks that target reads the first absolute setblock coordinates from a command string, with or
 * without a leading slash, namespaced, or nested after execute ... run, and returns null for
 * relative, too few or null input.
 */
package dev.dorrario.dreamshift.dreamspace.encounter;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.class_2338;
import org.junit.jupiter.api.Test;

class DystopicUpbringFroglightCommandTest {
    @Test
    void readsTheFirstAbsoluteSetblockTarget() {
        assertEquals(new class_2338(4, 70, -12),
                DystopicUpbringFroglightCommand.target("/setblock 4 70 -12 minecraft:ochre_froglight"));
        // The coordinates after "execute if block" are skipped; only the three after the setblock
        // keyword are read.
        assertEquals(new class_2338(1, 2, 3), DystopicUpbringFroglightCommand.target(
                "execute if block 0 0 0 air run minecraft:setblock 1 2 3 verdant_froglight replace"));
    }

    @Test
    void noTargetForRelativeMissingOrShortCommands() {
        assertNull(DystopicUpbringFroglightCommand.target("setblock ~ ~1 ~ minecraft:ochre_froglight"));
        assertNull(DystopicUpbringFroglightCommand.target("setblock 1 2"));
        assertNull(DystopicUpbringFroglightCommand.target(null));
    }
}
