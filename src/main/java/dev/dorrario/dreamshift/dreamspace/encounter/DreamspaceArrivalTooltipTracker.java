/*
 * Keeps a per-player countdown for an arrival tooltip tied to the player's current world. Each
 * tick call shows the text while ticks remain, then reports expiry once, then stays inactive until
 * the world changes or the entry is cleared.
 */
package dev.dorrario.dreamshift.dreamspace.encounter;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_2960;

final class DreamspaceArrivalTooltipTracker {
    /**
     * Expired entries stay here, so later ticks in the same world return inactive rather than
     * starting a new countdown.
     */
    private final Map<UUID, Entry> entries = new HashMap<>();

    /**
     * With durationTicks 3, calls one to three show the text, the fourth reports expiry and later
     * calls are inactive. With durationTicks 0, the first call reports expiry. durationTicks is
     * read only when a new entry is created.
     */
    TickResult tick(UUID playerId, class_2960 worldId, String text, int durationTicks) {
        Entry entry = entries.get(playerId);
        // Entering a different world restarts the tooltip countdown.
        if (entry == null || !entry.worldId.equals(worldId)) {
            entry = new Entry(worldId, durationTicks);
            entries.put(playerId, entry);
        }

        if (entry.ticksRemaining > 0) {
            entry.ticksRemaining--;
            return TickResult.showing(text);
        }

        // Expiration is reported exactly once per entry.
        if (!entry.expirationReported) {
            entry.expirationReported = true;
            return TickResult.expired();
        }

        return TickResult.inactive();
    }

    static boolean suppressesGenericGuidance(Optional<String> arrivalTooltip) {
        return arrivalTooltip.isPresent();
    }

    // Returns true if the removed entry had not yet reported its expiration.
    boolean clear(UUID playerId) {
        // A player with no entry yields false.
        Entry removed = entries.remove(playerId);
        return removed != null && !removed.expirationReported;
    }

    void clearAll() {
        entries.clear();
    }

    record TickResult(Optional<String> text, boolean justExpired) {
        private static TickResult showing(String text) {
            return new TickResult(Optional.of(text), false);
        }

        private static TickResult expired() {
            return new TickResult(Optional.empty(), true);
        }

        private static TickResult inactive() {
            return new TickResult(Optional.empty(), false);
        }
    }

    private static final class Entry {
        private final class_2960 worldId;
        private int ticksRemaining;
        private boolean expirationReported;

        private Entry(class_2960 worldId, int durationTicks) {
            this.worldId = worldId;
            this.ticksRemaining = durationTicks;
        }
    }
}
