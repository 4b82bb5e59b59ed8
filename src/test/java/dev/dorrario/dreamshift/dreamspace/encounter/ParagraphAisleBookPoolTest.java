/*
 * Loads paragraph aisle book pools from datapack JSON under a temp game folder, then checks how
 * books are personalised per player and how stored play history becomes observation lines. Setup
 * writes a good pool of seven books whose third uses player and observation placeholders, plus
 * three bad ones: six books, one book with no pages, and truncated JSON. Each player is placed on
 * the server and their behavioural profile filled before any assertion reads observations from it.
 */
package dev.dorrario.dreamshift.dreamspace.encounter;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import dev.architectury.platform.Platform;
import dev.dorrario.dreamshift.complex.ComplexMemory;
import dev.dorrario.dreamshift.complex.PlayerBehavioralProfile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ParagraphAisleBookPoolTest {
    @TempDir Path dir;
    MinecraftServer server;

    @BeforeEach
    void server() throws Exception {
        Platform.setGameFolder(dir);
        Path pools = Files.createDirectories(dir.resolve("world/datapacks/t/data/ds/paragraph_aisle_book_pools"));
        String book = "{\"title\":\"T\",\"pages\":[\"p\"]}";
        String third = "{\"title\":\"For ${player}\",\"pages\":[\"${observation1}|${observation4}\",\"${player}\"]}";
        // After concatenation each x is replaced by the plain book, giving 3 + 4 = 7 books with
        // the templated one third.
        Files.writeString(pools.resolve("good.json"), "{\"books\":[" + book + "," + book + "," + third + ",x,x,x,x]}".replace("x", book));
        // Six valid books, one short of the seven in the good pool.
        Files.writeString(pools.resolve("six.json"), "{\"books\":[" + String.join(",", List.of(book, book, book, book, book, book)) + "]}");
        // Seven entries, but the second has an empty pages list.
        Files.writeString(pools.resolve("blank.json"), "{\"books\":[" + book + ",{\"title\":\"E\",\"pages\":[]},x,x,x,x,x]}".replace("x", book));
        // JSON cut off after the key, so it cannot be parsed.
        Files.writeString(pools.resolve("broken.json"), "{\"books\":");
        server = new MinecraftServer(dir, 1L);
    }

    private class_3222 player(String name, Consumer<PlayerBehavioralProfile> history) {
        class_3222 p = new class_3222(server, server.method_30002(), new GameProfile(UUID.randomUUID(), name));
        server.method_3760().placeNewPlayer(p);
        history.accept(ComplexMemory.profile(p));
        return p;
    }

    private ParagraphAisleBookPool pool(String name) {
        return ParagraphAisleBookPool.load(server, new class_2960("ds", name));
    }

    @Test
    void authoredBooksArePersonalisedPerPlayer() {
        class_3222 ann = player("Ann", h -> {});
        // Books are numbered 1 to 7: 3 picks the templated one, and 0 and 8 throw.
        ParagraphAisleBookPool.ScriptedBook book = pool("good").personalize(3, ann);
        assertEquals(3, book.number());
        assertEquals("For Ann", book.title().getString());
        List<String> pages = book.pages().stream().map(class_2561::getString).toList();
        // ${observation1} becomes the player's first observation line and ${player} the name,
        // while ${observation4} stays as written.
        assertEquals(List.of(ParagraphAisleBookPool.observations(ann).get(0) + "|${observation4}", "Ann"), pages);
        assertThrows(IllegalArgumentException.class, () -> pool("good").personalize(0, ann));
        assertThrows(IllegalArgumentException.class, () -> pool("good").personalize(8, ann));
    }

    @Test
    void invalidOrMissingPoolsFallBackToTheBuiltInBooks() {
        class_3222 bo = player("Bo", h -> {});
        for (String name : List.of("missing", "six", "blank", "broken")) {
            ParagraphAisleBookPool pool = pool(name);
            // Every missing or invalid pool gives the same built-in books: number 7 carries the
            // player name and number 1 a fixed title; the pool name is the failure message.
            assertEquals("Bo, Abridged", pool.personalize(7, bo).title().getString(), name);
            assertEquals("A Book With No Title", pool.personalize(1, bo).title().getString(), name);
        }
    }

    @Test
    void observationsDescribeStoredPlayHistory() {
        // A player with no recorded history gets three fixed lines.
        List<String> fixed = ParagraphAisleBookPool.observations(player("New", h -> {}));
        assertEquals(List.of("The copy accelerates when an aisle narrows.",
                "It turns toward noises, except when it believes it does not.",
                "Several earlier pages remain unavailable."), fixed);

        assertEquals(List.of("The copy prefers to cross known ground at an unsafe speed.",
                "It continues through new rooms after their purpose is clear.",
                "It approaches living threats; this may be an error in the catalogue."),
                ParagraphAisleBookPool.observations(player("Runner", h -> {
                    // 20 sprinting samples, 30 chunk visits and 5 combat records produce the
                    // runner's lines.
                    samples(h, 20, true);
                    for (int i = 0; i < 30; i++) h.recordChunkVisit();
                    for (int i = 0; i < 5; i++) h.recordCombat(null);
                })));
        assertEquals(List.of("The copy saves its running for places it has already measured.",
                "It touches the room repeatedly, as though the room might answer.",
                "It adds pieces to places that did not request completion."),
                ParagraphAisleBookPool.observations(player("Builder", h -> {
                    // Without sprinting the first line changes; five placed blocks give the
                    // building lines.
                    samples(h, 20, false);
                    for (int i = 0; i < 5; i++) h.recordBlockPlaced(null);
                })));
        assertEquals(List.of("The copy saves its running for places it has already measured.",
                "It leaves many doors unopened and remembers opening them.",
                "It avoids confrontation, except in the entries where it does not."),
                ParagraphAisleBookPool.observations(player("Idle", h -> {
                    samples(h, 20, false);
                    // One broken block and nothing placed produce the unopened-doors and
                    // avoids-confrontation lines.
                    h.recordBlockBroken(null, false);
                })));
    }

    /**
     * Both flags take the sprinting value, and the loop index is passed as the third argument.
     */
    private static void samples(PlayerBehavioralProfile h, int count, boolean sprinting) {
        for (int i = 0; i < count; i++) h.recordSample(sprinting, sprinting, i);
    }
}
