package dev.dorrario.dreamshift.slippage;

import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_3218;

/**
 * Placement of the portal plane in front of a slippage face and of the player's return position.
 */
public final class SlippagePortalGeometry {
    public static final double PORTAL_WIDTH = 1.0 / 8.0;
    public static final double PORTAL_HEIGHT = 2.0;

    // distance the portal plane sits out from the block face.
    private static final double FACE_OUTSET = 0.003;
    // extra gap between a returning player and the wall, on top of half the player's width.
    private static final double RETURN_WALL_CLEARANCE = 0.05;

    private SlippagePortalGeometry() {}

    public static class_243 sourcePortalCenter(class_3218 level, SlippageFace face) {
        class_2350 direction = face.face();
        return new class_243(
                face.pos().method_10263() + 0.5 + direction.method_10148() * (0.5 + FACE_OUTSET),
                sourcePortalCenterY(level, face),
                face.pos().method_10260() + 0.5 + direction.method_10165() * (0.5 + FACE_OUTSET));
    }

    public static double sourcePortalCenterY(class_3218 level, SlippageFace face) {
        class_2338 columnBottom = face.pos().method_10074();
        class_2338 inFront = columnBottom.method_10093(face.face());
        // Looks for the floor in front of the face, starting at the block below it.
        Integer feetY = SlippageDestination.scanSurfaceFeetY(level, inFront.method_10263(), inFront.method_10260(), columnBottom.method_10264());
        if (feetY != null) {
            // The center is one block above the feet, matching a 2-block-tall portal.
            return feetY + 1.0;
        }
        // With no floor found, the column bottom's Y is treated as the feet Y.
        return columnBottom.method_10264() + 1.0;
    }

    public static class_243 sourceReturnFeetPosition(class_3218 level, SlippageFace face, double playerWidth) {
        return sourceReturnFeetPosition(face, sourcePortalCenter(level, face), playerWidth);
    }

    static class_243 sourceReturnFeetPosition(SlippageFace face, class_243 portalCenter, double playerWidth) {
        class_2350 direction = face.face();
        // Half the player width plus clearance keeps the player's box off the wall; a width of 0.6
        // gives 0.35.
        double normalOffset = playerWidth / 2.0 + RETURN_WALL_CLEARANCE;
        return new class_243(
                portalCenter.method_10216() + direction.method_10148() * normalOffset,
                portalCenter.method_10214() - 1.0,
                portalCenter.method_10215() + direction.method_10165() * normalOffset);
    }
}
