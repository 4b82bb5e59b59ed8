/*
 * Immutable summary of one remembered region: its chunk bounds and member chunk keys, a
 * representative chunk and Y, strength, confidence, total heat and per-player contributions, plus
 * a weighted score for picking regions.
 */
package dev.dorrario.dreamshift.complex;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1923;

public record RememberedRegion(
    String id,
    class_1923 minChunk,
    class_1923 maxChunk,
    class_1923 representativeChunk,
    int representativeY,
    double strength,
    double confidence,
    long totalHeat,
    int chunkCount,
    UUID dominantPlayer,
    Set<Long> chunks,
    Map<UUID, Long> contributions
) {
    /**
     * Defensive immutable copies; a null collection or a null element throws NullPointerException.
     */
    public RememberedRegion {
        chunks = Set.copyOf(chunks);
        contributions = Map.copyOf(contributions);
    }

    public boolean contains(class_1923 chunk) {
        return chunks.contains(chunk.method_8324());
    }

    public Optional<UUID> dominantPlayerId() {
        return Optional.ofNullable(dominantPlayer);
    }

    public Set<UUID> contributingPlayers() {
        return contributions.keySet();
    }

    public double selectionWeight(UUID subjectPlayer) {
        double personal = subjectPlayer == null ? 0.0 : contributions.getOrDefault(subjectPlayer, 0L);
        double personalShare = totalContribution() == 0L ? 0.0 : personal / totalContribution();
        // E.g. heat 200, confidence 0.6 and a half share give 200 × 0.78 × 1.375 = 214.5. A null
        // or absent subject gets no bonus, and heat below 1 counts as 1.
        return Math.max(1.0, totalHeat) * (0.45 + confidence * 0.55) * (1.0 + personalShare * 0.75);
    }

    public long totalContribution() {
        return contributions.values().stream().mapToLong(Long::longValue).sum();
    }
}
