/*
 * Builds the book pages shown when the index item is used. It asks each registered signal source
 * for a hint within 128 blocks, puts the highest-priority hint on the first page, then adds one
 * page per enabled dreamspace with the player's status there. init fills a static source list once
 * with the slippage, fractured-tool and familiar-place finders, and register can extend it;
 * createPages calls init itself if that has not happened yet. describe turns the winning signal
 * into text, usually a compass word and sometimes the target world's name.
 */
package dev.dorrario.dreamshift.index;

import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.fracturedtool.FracturedToolManager;
import dev.dorrario.dreamshift.slippage.FamiliarityTracker;
import dev.dorrario.dreamshift.slippage.SlippageManager;
import dev.dorrario.dreamshift.slippage.SlippageState;
import dev.dorrario.dreamshift.world.DreamspaceWorld;
import dev.dorrario.dreamshift.world.DreamspaceWorldManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.class_124;
import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/**
 * Produces the written-book pages for an {@code unwritten_index} use.
 *
 * The index never reveals an exact answer — at most a compass
 * direction toward something nearby. Pages are generated fresh on
 * every use.
 */
public final class UnwrittenIndexCatalogue {

    private static final int SCAN_RADIUS = 128;

    private static final List<IndexSignalSource> SOURCES = new ArrayList<>();
    /**
     * Guards init so the built-in sources are not registered twice; register has no such guard, so
     * a source added twice is asked twice.
     */
    private static boolean initialized;

    private UnwrittenIndexCatalogue() {}

    /**
     * Registers the built-in signal sources. Safe to call once during
     * mod init; subsequent calls are no-ops.
     */
    public static void init() {
        if (initialized) return;
        initialized = true;

        register(UnwrittenIndexCatalogue::findSlippage);
        register(UnwrittenIndexCatalogue::findFracturedTool);
        register(UnwrittenIndexCatalogue::findFamiliarPlace);
    }

    /**
     * Register a custom signal source.
     */
    public static void register(IndexSignalSource source) {
        SOURCES.add(source);
    }

    /**
     * Called by {@link dev.dorrario.dreamshift.item.UnwrittenIndexItem}
     * to generate page content for the opened book.
     */
    public static List<class_2561> createPages(class_3222 player) {
        if (!initialized) init();

        // The built-in priorities rank an open-portal slippage (100) above a fractured tool (90),
        // above any other slippage (80), above a familiar place (20). On equal priority, max keeps
        // the source that was registered earlier.
        Optional<IndexSignalSource.Signal> best = SOURCES.stream()
                .map(source -> source.find(player, SCAN_RADIUS))
                .flatMap(Optional::stream)
                .max(Comparator.comparingInt(IndexSignalSource.Signal::priority));

        List<class_2561> pages = new ArrayList<>();

        // The hint page is always first, even when no source found anything.
        pages.add(best.map(s -> describe(player, s))
                .orElseGet(() -> class_2561.method_43470("No matching entry.")));

        for (class_2960 id : DreamspaceWorldManager.getWorldIds(player.method_5682())) {
            Optional<DreamspaceWorld> world = DreamspaceWorldManager.getWorld(player.method_5682(), id);
            if (world.isEmpty() || !world.get().enabled()) continue;
            FamiliarityTracker.DreamspaceStatus status = FamiliarityTracker.dreamspaceStatus(
                    player.method_5682(),
                    player.method_5667(),
                    id
            );
            pages.add(class_2561.method_43470(world.get().displayName().toUpperCase(Locale.ROOT))
                    .method_27692(class_124.field_1063)
                    .method_10852(class_2561.method_43470("\n\n— " + status.displayText()).method_27692(class_124.field_1080)));
        }

        return List.copyOf(pages);
    }

    // ------------------------------------------------------------
    // Description logic
    // ------------------------------------------------------------

    private static class_2561 describe(class_3222 player, IndexSignalSource.Signal signal) {
        // When the signal names a target world whose status for this player is not MISSING, about
        // one use in four (a random float below 0.25) names that world instead of giving a
        // direction. The other three uses fall through to the compass text.
        if (signal.targetWorldId() != null
                && FamiliarityTracker.dreamspaceStatus(player.method_5682(), player.method_5667(), signal.targetWorldId())
                != FamiliarityTracker.DreamspaceStatus.MISSING
                && player.method_6051().method_43057() < 0.25f) {
            return DreamspaceWorldManager.getWorld(player.method_5682(), signal.targetWorldId())
                    .map(w -> class_2561.method_43470(w.displayName().toUpperCase(Locale.ROOT) + " — ENTRY FOUND"))
                    .orElseGet(() -> class_2561.method_43470("Something nearby has been indexed."));
        }

        String direction = compass(player.method_24515(), signal.pos());

        return switch (signal.kind()) {
            case SLIPPAGE -> class_2561.method_43470(
                    direction.equals("nearby")
                            ? "An entry exists nearby."
                            : "An entry exists " + direction + " of here.");
            case FRACTURED_TOOL -> class_2561.method_43470(
                    direction.equals("nearby")
                            ? "Something nearby has been indexed."
                            : "Something " + direction + " of here has been indexed.");
            // Familiar places never get a direction, whatever compass returned.
            case FAMILIAR_PLACE -> class_2561.method_43470("Something nearby is becoming familiar.");
        };
    }

    // ------------------------------------------------------------
    // Built-in sources
    // ------------------------------------------------------------

    private static Optional<IndexSignalSource.Signal> findSlippage(class_3222 player, int radius) {
        double radiusSqr = radius * radius;
        // The chunk radius is rounded up, (128 + 15) / 16 = 8, and faces are then checked against
        // the true squared distance (128 * 128 = 16384). Disabled faces are dropped and the
        // nearest remaining face wins, at priority 100 if its portal is open and 80 otherwise.
        return SlippageManager.facesNear(
                        player.method_51469(),
                        player.method_24515(),
                        (radius + 15) / 16
                ).stream()
                .filter(f -> f.state() != SlippageState.DISABLED)
                .filter(f -> f.pos().method_10262(player.method_24515()) <= radiusSqr)
                .min(Comparator.comparingDouble(f -> f.pos().method_10262(player.method_24515())))
                .map(f -> new IndexSignalSource.Signal(
                        f.pos(),
                        f.state() == SlippageState.PORTAL_OPEN ? 100 : 80,
                        IndexSignalSource.Kind.SLIPPAGE,
                        f.targetWorldId()
                ));
    }

    /**
     * Uses the nearest active event that FracturedToolManager reports in the player's dimension
     * within the radius, at a fixed priority of 90.
     */
    private static Optional<IndexSignalSource.Signal> findFracturedTool(class_3222 player, int radius) {
        return FracturedToolManager.findNearestActiveEvent(
                        player.method_51469().method_27983(),
                        player.method_24515(),
                        radius
                )
                .map(e -> new IndexSignalSource.Signal(
                        e.pos(),
                        90,
                        IndexSignalSource.Kind.FRACTURED_TOOL,
                        e.targetWorldId()
                ));
    }

    private static Optional<IndexSignalSource.Signal> findFamiliarPlace(class_3222 player, int radius) {
        class_1923 center = new class_1923(player.method_24515());
        // Uses the same rounded-up chunk radius as findSlippage: 8 for 128 blocks, so the loops
        // below visit a 17 by 17 square of 289 chunks.
        int chunkRadius = (radius + 15) / 16;

        class_2338 best = null;
        double bestDist = Double.MAX_VALUE;

        for (int cx = center.field_9181 - chunkRadius; cx <= center.field_9181 + chunkRadius; cx++) {
            for (int cz = center.field_9180 - chunkRadius; cz <= center.field_9180 + chunkRadius; cz++) {
                class_1923 chunk = new class_1923(cx, cz);
                FamiliarityTracker.FamiliarityData data =
                        FamiliarityTracker.get(player.method_51469(), chunk);
                if (data == null) continue;
                // Chunks with no data, or with a score below the configured threshold, are not
                // candidates.
                if (data.score() < DreamshiftConfig.get().familiarityThreshold) continue;
                // The candidate point uses the player's own y, so the distance is in effect
                // horizontal.
                class_2338 chunkCenter = new class_2338(chunk.method_33940(), player.method_24515().method_10264(), chunk.method_33942());
                double d = chunkCenter.method_10262(player.method_24515());
                // The point must lie within the circular radius, not just inside the scanned
                // square; the strict less-than keeps the first scanned chunk on ties.
                if (d <= (double) radius * radius && d < bestDist) {
                    bestDist = d;
                    best = chunkCenter;
                }
            }
        }

        // No target world is attached, so describe never takes its world-name branch for this
        // kind.
        return Optional.ofNullable(best).map(target -> new IndexSignalSource.Signal(
                target,
                20,
                IndexSignalSource.Kind.FAMILIAR_PLACE,
                null
        ));
    }

    /**
     * Produces a short eight-point compass direction word from
     * {@code from} to {@code to}. Returns "nearby" when both share
     * the same block column.
     */
    static String compass(class_2338 from, class_2338 to) {
        double dx = to.method_10263() - from.method_10263();
        double dz = to.method_10260() - from.method_10260();
        // Coordinates are whole numbers, so this only fires when dx and dz are both 0; a
        // difference in height is ignored.
        if (Math.abs(dx) < 1.0 && Math.abs(dz) < 1.0) return "nearby";

        // atan2(-dx, dz) measures from +z, which the switch calls south. dx = 0, dz = 5 gives
        // angle 0, sector 0, south. dx = 5, dz = 0 gives -pi/2, sector -2, which floorMod turns
        // into 6, east.
        double angle = Math.atan2(-dx, dz);
        // Each word covers a 45-degree wedge centred on its direction; angles of pi and -pi both
        // land on north.
        int sector = (int) Math.round(angle / (Math.PI / 4.0));
        sector = Math.floorMod(sector, 8);

        return switch (sector) {
            case 0 -> "south";
            case 1 -> "southwest";
            case 2 -> "west";
            case 3 -> "northwest";
            case 4 -> "north";
            case 5 -> "northeast";
            case 6 -> "east";
            default -> "southeast";
        };
    }
}
