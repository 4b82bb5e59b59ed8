/*
 * Uses the Unwritten Index in a launched game and reads the book screen it opens on the client: a
 * catalogue page first, then one page for the custom dreamspace.
 */
package dev.dorrario.dreamshift.item;

import static org.junit.jupiter.api.Assertions.*;

import dev.dorrario.dreamshift.registry.ModItems;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.class_1269;
import net.minecraft.class_1799;
import net.minecraft.class_3872;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Using the Unwritten Index outside a dreamspace opens a book of catalogue pages on the client. */
class UnwrittenIndexBookTest {
    @Test
    void useOpensTheCatalogueBook(@TempDir Path dir) throws Exception {
        // This custom dreamspace has a region file but no dreamspace.json, and it still gets its
        // own page.
        Files.createDirectories(dir.resolve("custom_dreamspaces/quiet_room/region"));
        Files.writeString(dir.resolve("custom_dreamspaces/quiet_room/region/r.0.0.mca"), "chunks");
        Launcher host = Launcher.start(dir);
        host.player().method_31548().method_7394(new class_1799(ModItems.UNWRITTEN_INDEX.get()));

        assertEquals(class_1269.field_5812, host.use());
        // The book screen is only present after one more tick.
        host.tick();
        class_3872 book = assertInstanceOf(class_3872.class, host.client().field_1755);
        assertEquals("Unwritten Index", book.method_25440().getString());
        assertEquals(2, book.bookAccess().method_17560());
        assertEquals("No matching entry.", book.bookAccess().method_17561(0).getString());
        // The folder name quiet_room is shown in upper case with its underscore turned into a
        // space.
        assertEquals("QUIET ROOM\n\n— ENTRY MISSING", book.bookAccess().method_17561(1).getString());
        host.stop();
    }
}
