/*
 * Checks that per-player return anchors survive the save tag written by method_75 and read back by
 * load. It also checks that invalid data is dropped rather than stored. A NaN coordinate is
 * refused at put time without marking the store dirty, and on load an entry with an infinite
 * coordinate or an unparsable player_uuid is skipped while valid entries survive.
 */
package dev.dorrario.dreamshift.world;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Optional;
import java.util.UUID;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2960;
import org.junit.jupiter.api.Test;

class DreamspaceReturnAnchorsTest {
    private static final class_2960 DREAM = new class_2960("dreamshift:alley");
    private static final class_2960 HOME = new class_2960("minecraft:overworld");

    private static DreamspaceReturnAnchors.ReturnAnchor anchor(double x) {
        // Only x varies between anchors, so equality checks can tell them apart; the other fields
        // are fixed sample values.
        return new DreamspaceReturnAnchors.ReturnAnchor(DREAM, HOME, x, 65.5, -3, 90f, 10f, 1234L);
    }

    @Test
    void anchorsSurviveSaveAndLoad() {
        UUID id = UUID.randomUUID();
        DreamspaceReturnAnchors anchors = new DreamspaceReturnAnchors();
        anchors.put(id, anchor(7.25));
        assertTrue(anchors.isDirty());
        DreamspaceReturnAnchors loaded = DreamspaceReturnAnchors.load(anchors.method_75(new class_2487()));
        assertEquals(Optional.of(anchor(7.25)), loaded.get(id));
        loaded.remove(id);
        assertEquals(Optional.empty(), loaded.get(id));
    }

    @Test
    void nonFiniteOrMalformedAnchorsAreDropped() {
        UUID id = UUID.randomUUID();
        DreamspaceReturnAnchors anchors = new DreamspaceReturnAnchors();
        anchors.put(id, anchor(Double.NaN));
        assertEquals(Optional.empty(), anchors.get(id));
        // A refused put leaves the store clean, so it gives no reason to save.
        assertFalse(anchors.isDirty());

        UUID good = UUID.randomUUID();
        UUID infinite = UUID.randomUUID();
        anchors.put(good, anchor(1));
        anchors.put(infinite, anchor(2));
        class_2487 tag = anchors.method_75(new class_2487());
        // The saved entries list is edited in place before loading, each entry keyed by its
        // player_uuid string.
        class_2499 entries = tag.method_10554("entries", 10);
        for (int i = 0; i < entries.size(); i++) {
            class_2487 entry = entries.method_10602(i);
            if (entry.method_10558("player_uuid").equals(infinite.toString())) entry.method_10549("x", Double.POSITIVE_INFINITY);
        }
        // A copy of the first entry with an unparsable UUID is appended; load must skip it without
        // losing the other entries.
        class_2487 broken = entries.method_10602(0).method_10553();
        broken.method_10582("player_uuid", "not-a-uuid");
        entries.add(broken);
        DreamspaceReturnAnchors loaded = DreamspaceReturnAnchors.load(tag);
        assertEquals(Optional.of(anchor(1)), loaded.get(good));
        // The infinite x written above makes this entry invalid, so it is dropped on load while
        // the good one remains.
        assertEquals(Optional.empty(), loaded.get(infinite));
    }
}
