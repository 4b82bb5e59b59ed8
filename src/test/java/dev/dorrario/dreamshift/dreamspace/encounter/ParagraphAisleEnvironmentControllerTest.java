/*
 * Exercises ParagraphAisleEnvironmentController on a fresh level taken from a MinecraftServer
 * built in a per-test temp directory. Before each test, every central, west and east position gets
 * the field_40276 block and five light positions get field_10174. The controller helper wraps
 * these lists in a ParagraphAisleEncounterConfig with one BlockBounds spanning the lights, passing
 * 7L as the last argument. Tests then read block state back through occupied and lit to check
 * shelf selection, filling, consumption, decoys and how the lights change with book number and
 * tick.
 */
package dev.dorrario.dreamshift.dreamspace.encounter;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_7714;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ParagraphAisleEnvironmentControllerTest {
    @TempDir Path dir;
    class_3218 level;
    final List<class_2338> central = List.of(new class_2338(0, 64, 0));
    final List<class_2338> west = List.of(new class_2338(-20, 64, 0), new class_2338(-20, 64, 20), new class_2338(-20, 64, 40));
    /**
     * Seven east entries at x 20, z 0 to 120 in steps of 20, so the controller has more candidates
     * than the three it must pick.
     */
    final List<class_2338> east = IntStream.range(0, 7).mapToObj(i -> new class_2338(20, 64, i * 20)).toList();
    /**
     * Five lights in a row, x 0 to 4 at y 70; the config's single BlockBounds runs from the first
     * to the last, so all five lie inside it.
     */
    final List<class_2338> lights = IntStream.range(0, 5).mapToObj(x -> new class_2338(x, 70, 0)).toList();

    @BeforeEach
    void level() {
        level = new MinecraftServer(dir, 1L).method_30002();
        for (List<class_2338> group : List.of(central, west, east))
            group.forEach(pos -> level.method_8652(pos, class_2246.field_40276.method_9564(), 3));
        lights.forEach(pos -> level.method_8652(pos, class_2246.field_10174.method_9564(), 3));
    }

    /**
     * The parameter shadows the west field so a test can swap in its own west list while central
     * and east stay fixed.
     */
    private ParagraphAisleEnvironmentController controller(List<class_2338> west) {
        return new ParagraphAisleEnvironmentController(level, new DreamspaceEncounter.ParagraphAisleEncounterConfig(
                new class_2960("ds", "pool"), new class_2338(0, 64, 60), central, west, east, List.of(), List.of(),
                List.of(new DreamspaceEncounter.BlockBounds(lights.get(0), lights.get(4)))), 7L);
    }

    private boolean occupied(class_2338 pos) {
        // Reads the first property listed in class_7714.field_41308 as a boolean; true is what the
        // tests treat as a filled shelf.
        return level.method_8320(pos).method_11654(class_7714.field_41308.get(0));
    }

    private boolean lit(int index) {
        return level.method_8320(lights.get(index)).method_27852(class_2246.field_10174);
    }

    @Test
    void picksOneCentralThreeWestThreeEastSpacedShelvesAndFillsThem() {
        Set<class_2338> selected = controller(west).selectedShelves();
        // Seven means one central, three west and three of the seven east entries.
        assertEquals(7, selected.size());
        assertTrue(selected.containsAll(central) && selected.containsAll(west));
        assertEquals(3, selected.stream().filter(east::contains).count());
        for (class_2338 a : selected) {
            assertTrue(occupied(a));
            // Each pair of distinct picks must give method_10262 of at least 144.0; the identity
            // check skips a shelf paired with itself, since both loops walk the same set objects.
            for (class_2338 b : selected) assertTrue(a == b || a.method_10262(b) >= 144.0);
        }
    }

    @Test
    void crampedShelvesAreStillUsedButMissingOnesAbortTheLayout() {
        // Three west entries one block apart, which would fail the spacing the first test demands,
        // yet must still be selected whole.
        List<class_2338> cramped = List.of(new class_2338(-20, 64, 0), new class_2338(-21, 64, 0), new class_2338(-22, 64, 0));
        cramped.forEach(pos -> level.method_8652(pos, class_2246.field_40276.method_9564(), 3));
        assertTrue(controller(cramped).selectedShelves().containsAll(cramped));
        // Setting the third entry to field_10124 makes the next constructor call throw
        // IllegalStateException, so a missing given shelf is fatal while a cramped one is not.
        level.method_8652(cramped.get(2), class_2246.field_10124.method_9564(), 3);
        assertThrows(IllegalStateException.class, () -> controller(cramped));
    }

    @Test
    void readShelvesEmptyAndDecoysComeOnlyFromUnselectedShelvesOnce() {
        ParagraphAisleEnvironmentController env = controller(west);
        Set<class_2338> remaining = new HashSet<>(env.selectedShelves());
        env.consumeRealShelf(central.get(0));
        remaining.remove(central.get(0));
        assertFalse(occupied(central.get(0)));
        // Decoys are drawn only after the real shelf is consumed and removed from the set passed
        // in.
        env.createDecoys(remaining);
        Set<class_2338> decoys = env.decoys();
        assertEquals(3, decoys.size());
        // All three decoys must be east entries the controller did not select, and they must be
        // filled.
        decoys.forEach(pos -> assertTrue(east.contains(pos) && !env.selectedShelves().contains(pos) && occupied(pos)));
        // A second call with the same set must leave the decoys unchanged rather than add more.
        env.createDecoys(remaining);
        assertEquals(decoys, env.decoys());
    }

    @Test
    void lightsFlickerFromBookFourDarkenFromBookFiveAndRestoreAfterwards() {
        ParagraphAisleEnvironmentController env = controller(west);
        // Trace: book 3 at tick 100 leaves all lit; book 4 at tick 100 darkens all five; at tick
        // 105 light 0 is still dark; at tick 106 all are lit again.
        env.tick(3, 100, Set.of());
        assertTrue(IntStream.range(0, 5).allMatch(this::lit));
        env.tick(4, 100, Set.of());
        assertTrue(IntStream.range(0, 5).noneMatch(this::lit));
        env.tick(4, 105, Set.of());
        assertFalse(lit(0));
        env.tick(4, 106, Set.of());
        assertTrue(IntStream.range(0, 5).allMatch(this::lit));
        // From book 5, light 3 goes dark at tick 107 and stays dark through ticks 200 and 206,
        // while lights 0 and 4 end lit.
        env.tick(5, 107, Set.of());
        assertFalse(lit(3));
        env.tick(5, 200, Set.of());
        env.tick(5, 206, Set.of());
        assertTrue(lit(0) && lit(4) && !lit(3));
        // restore relights every light and empties the west shelf it had filled.
        env.restore();
        assertTrue(IntStream.range(0, 5).allMatch(this::lit));
        assertFalse(occupied(west.get(0)));
    }
}
