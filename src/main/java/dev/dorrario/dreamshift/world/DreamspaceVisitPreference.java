package dev.dorrario.dreamshift.world;

import java.util.List;
import java.util.function.ToIntFunction;

/** Steers world selection toward the worlds a player has seen least. */
public final class DreamspaceVisitPreference {
    private DreamspaceVisitPreference() {
    }

    /**
     * Keeps only the candidates with the fewest visits, in their original order, so the weighted
     * roll then runs among them; an empty list stays empty.
     */
    public static List<DreamspaceWorld> preferLeastVisited(List<DreamspaceWorld> candidates, ToIntFunction<DreamspaceWorld> visits) {
        // orElse(0) only matters for an empty list, where the filter keeps nothing either way.
        int fewest = candidates.stream().mapToInt(visits).min().orElse(0);
        // visits runs again per candidate, so it must give the same count both times.
        return candidates.stream().filter(world -> visits.applyAsInt(world) == fewest).toList();
    }
}
