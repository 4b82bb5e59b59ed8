package dev.dorrario.dreamshift.world;

import java.util.Optional;

import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2960;

/**
 * Defines a planar portal area.
 *
 * @param id identifier for the portal placement entry
 * @param center center of the portal plane
 * @param face facing of the portal plane
 * @param width width of the portal plane in blocks
 * @param height height of the portal plane in blocks
 * @param chance placement chance
 * @param targetWorldId optional destination Dreamspace
 */
public record DreamspacePortalPlane(
        String id,
        class_243 center,
        class_2350 face,
        double width,
        double height,
        double chance,
        Optional<class_2960> targetWorldId
) {
}
