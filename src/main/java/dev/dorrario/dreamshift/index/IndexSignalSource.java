package dev.dorrario.dreamshift.index;

import java.util.Optional;

import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/**
 * Something that can point toward a nearby dreamspace-adjacent thing —
 * a familiar place, a fractured workstation, a slippage face.
 *
 * The {@code UnwrittenIndexCatalogue} iterates over registered sources,
 * takes the highest-priority signal in range, and translates it into a
 * short compass-direction hint written into the Index's generated page.
 */
@FunctionalInterface
public interface IndexSignalSource {

    /**
     * Returns empty when this source has nothing within radiusBlocks of the player.
     */
    Optional<Signal> find(class_3222 player, int radiusBlocks);

    enum Kind {
        SLIPPAGE,
        FRACTURED_TOOL,
        FAMILIAR_PLACE
    }

    /**
     * @param pos      world position of the signal source
     * @param priority higher wins when multiple sources produce a
     *                 signal; compared across different Kinds
     * @param kind     which Kind of source produced this signal
     * @param targetWorldId the target dreamspace; may be null
     */
    record Signal(class_2338 pos, int priority, Kind kind, class_2960 targetWorldId) {}
}
