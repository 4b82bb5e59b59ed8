/*
 * Checks the per-player arrival tooltip tracker through one shared tracker and one player id. Each
 * tick passes the current world, the text and a duration. The result holds either the text to show
 * or a one-shot expiry flag. The tests fix the order: the text shows for exactly the duration, the
 * next tick reports expiry with no text, and later ticks stay quiet until the world changes or the
 * entry is cleared.
 */
package dev.dorrario.dreamshift.dreamspace.encounter;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Optional;
import java.util.UUID;
import net.minecraft.class_2960;
import org.junit.jupiter.api.Test;

class DreamspaceArrivalTooltipTrackerTest {
    private final DreamspaceArrivalTooltipTracker tracker = new DreamspaceArrivalTooltipTracker();
    private final UUID id = UUID.randomUUID();
    private final class_2960 a = new class_2960("dreamshift", "a");
    private final class_2960 b = new class_2960("dreamshift", "b");

    /**
     * Fixes the player and the text, so each test varies only the world and the duration.
     */
    private DreamspaceArrivalTooltipTracker.TickResult tick(class_2960 world, int duration) {
        return tracker.tick(id, world, "hi", duration);
    }

    @Test
    void showsForItsDurationThenExpiresOnceThenGoesQuiet() {
        assertEquals(Optional.of("hi"), tick(a, 2).text());
        assertEquals(Optional.of("hi"), tick(a, 2).text());
        // With a duration of 2 the first two ticks show the text, so the third tick is the one
        // that reports expiry.
        DreamspaceArrivalTooltipTracker.TickResult expired = tick(a, 2);
        assertTrue(expired.justExpired());
        assertTrue(expired.text().isEmpty());
        DreamspaceArrivalTooltipTracker.TickResult after = tick(a, 2);
        assertFalse(after.justExpired());
        assertTrue(after.text().isEmpty());
    }

    @Test
    void anotherWorldRestartsAndZeroDurationExpiresAtOnce() {
        tick(a, 1);
        tick(a, 1);
        // The two ticks in world a used up its duration of 1, yet moving to world b shows the text
        // again.
        assertEquals(Optional.of("hi"), tick(b, 1).text());
        // A fresh player with a duration of 0 gets the expiry on the very first tick and never
        // sees the text.
        assertTrue(tracker.tick(UUID.randomUUID(), a, "x", 0).justExpired());
    }

    @Test
    void clearReportsWhetherExpiryWasStillDueAndRestartsTheEntry() {
        // Clear returns true only while an entry exists whose expiry has not yet been reported;
        // once the expiry tick has passed it returns false, and in every case the next tick starts
        // the entry again.
        assertFalse(tracker.clear(id));
        tick(a, 1);
        assertTrue(tracker.clear(id));
        assertEquals(Optional.of("hi"), tick(a, 1).text());
        tick(a, 1);
        assertFalse(tracker.clear(id));
        tick(a, 1);
        tracker.clearAll();
        assertEquals(Optional.of("hi"), tick(a, 1).text());
    }

    @Test
    void anArrivalTooltipSuppressesGenericGuidance() {
        assertTrue(DreamspaceArrivalTooltipTracker.suppressesGenericGuidance(Optional.of("x")));
        assertFalse(DreamspaceArrivalTooltipTracker.suppressesGenericGuidance(Optional.empty()));
    }
}
