/*
 * Loads seven authored book templates from a JSON resource and fills them in for one player at a
 * time. load resolves the pool to paragraph_aisle_book_pools/<path>.json in the same namespace and
 * checks the structure. Any IO or runtime failure is logged and replaced by a built-in seven-book
 * pool, so callers always get a usable pool. personalize turns a 1-based book number into a
 * ScriptedBook, substituting ${player} and ${observationN} placeholders with the player's name and
 * three lines drawn from ComplexMemory.
 */
package dev.dorrario.dreamshift.dreamspace.encounter;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.complex.ComplexMemory;
import dev.dorrario.dreamshift.complex.PlayerBehavioralProfile;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3298;
import net.minecraft.server.MinecraftServer;

/** Immutable authored books personalized separately for each player. */
final class ParagraphAisleBookPool {

    /**
     * Book templates in order: index 0 holds book 1. The constructor copies the list, so it cannot
     * change after construction.
     */
    private final List<BookDefinition> books;

    private ParagraphAisleBookPool(List<BookDefinition> books) {
        this.books = List.copyOf(books);
    }

    /**
     * Never throws for bad data. For example, pool id ns:archive reads
     * ns:paragraph_aisle_book_pools/archive.json. A missing title, a non-object entry or a
     * non-string page raises a RuntimeException, which the catch below handles like an
     * IOException.
     */
    static ParagraphAisleBookPool load(MinecraftServer server, class_2960 poolId) {
        class_2960 resourceId = new class_2960(poolId.method_12836(),
                "paragraph_aisle_book_pools/" + poolId.method_12832() + ".json");
        try {
            // A missing resource becomes an IOException so it takes the same fallback path as
            // malformed JSON.
            class_3298 resource = server.method_34864().method_14486(resourceId)
                    .orElseThrow(() -> new IOException("missing " + resourceId));
            // The reader is closed whether parsing succeeds or throws.
            try (InputStreamReader reader = new InputStreamReader(resource.method_14482(),
                    StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                JsonArray array = root.getAsJsonArray("books");
                // Exactly seven are required because personalize and the encounter rules number
                // books 1 through 7.
                if (array == null || array.size() != 7) {
                    throw new IOException(resourceId + " must define exactly seven books");
                }
                List<BookDefinition> books = new ArrayList<>(7);
                for (int index = 0; index < array.size(); index++) {
                    JsonObject book = array.get(index).getAsJsonObject();
                    String title = book.get("title").getAsString();
                    JsonArray rawPages = book.getAsJsonArray("pages");
                    // Every book needs at least one page. An empty array is rejected here instead
                    // of producing a blank book.
                    if (rawPages == null || rawPages.isEmpty()) {
                        throw new IOException("book " + (index + 1) + " has no pages");
                    }
                    List<String> pages = new ArrayList<>();
                    rawPages.forEach(page -> pages.add(page.getAsString()));
                    books.add(new BookDefinition(title, List.copyOf(pages)));
                }
                return new ParagraphAisleBookPool(books);
            }
        } catch (IOException | RuntimeException exception) {
            Dreamshift.LOGGER.error("Unable to load Paragraph Aisle book pool {}.", poolId,
                    exception);
            return fallback();
        }
    }

    /**
     * Observations are computed fresh on every call, so the same pool yields different text for
     * different players. The bound uses books.size(), which is seven for both loaded and fallback
     * pools.
     */
    ScriptedBook personalize(int number, class_3222 player) {
        if (number < 1 || number > books.size()) {
            throw new IllegalArgumentException("Paragraph Aisle book number must be 1..7");
        }
        BookDefinition definition = books.get(number - 1);
        List<String> observations = observations(player);
        String playerName = player.method_7334().getName();
        class_2561 title = class_2561.method_43470(replace(definition.title(), playerName, observations));
        // Only pages get the class_124.field_1063 formatting. The title stays unformatted.
        List<class_2561> pages = definition.pages().stream()
                .map(page -> class_2561.method_43470(replace(page, playerName, observations))
                        .method_27692(class_124.field_1063))
                .map(class_2561.class::cast)
                .toList();
        return new ScriptedBook(number, title, pages);
    }

    /**
     * Replaces ${player} first, then ${observation1} up to ${observationN}. For example, "SUBJECT:
     * ${player}\n\n${observation1}" with name Alex and first observation "X" becomes "SUBJECT:
     * Alex\n\nX". Placeholders with a number beyond the list size are left as literal text.
     */
    private static String replace(String text, String playerName, List<String> observations) {
        String replaced = text.replace("${player}", playerName);
        for (int index = 0; index < observations.size(); index++) {
            replaced = replaced.replace("${observation" + (index + 1) + "}", observations.get(index));
        }
        return replaced;
    }

    /**
     * Always returns exactly three lines. It uses three fixed lines when there is no snapshot or
     * the snapshot lacks useful history, and otherwise one line from each of three profile checks.
     */
    static List<String> observations(class_3222 player) {
        Optional<ComplexMemory.ProfileSnapshot> stored = ComplexMemory.snapshot(player)
                .filter(ComplexMemory.ProfileSnapshot::hasUsefulHistory);
        if (stored.isEmpty()) {
            return List.of(
                    "The copy accelerates when an aisle narrows.",
                    "It turns toward noises, except when it believes it does not.",
                    "Several earlier pages remain unavailable.");
        }

        ComplexMemory.ProfileSnapshot profile = stored.get();
        List<String> lines = new ArrayList<>();
        // The threshold is inclusive. A sprintRatio of 0.22 or 0.30 picks the unsafe-speed line,
        // while 0.21 picks the measured-running line.
        if (profile.sprintRatio() >= 0.22) {
            lines.add("The copy prefers to cross known ground at an unsafe speed.");
        } else {
            lines.add("The copy saves its running for places it has already measured.");
        }

        // A missing tendency counts as 0. Explorer score or chunk visits take priority over
        // interaction density.
        int explorer = profile.tendencies().getOrDefault(PlayerBehavioralProfile.Tendency.EXPLORER, 0);
        if (explorer >= 50 || profile.chunkVisits() >= 30L) {
            lines.add("It continues through new rooms after their purpose is clear.");
        } else if (profile.interactionDensity() >= 0.35) {
            lines.add("It touches the room repeatedly, as though the room might answer.");
        } else {
            lines.add("It leaves many doors unopened and remembers opening them.");
        }

        int hunter = profile.tendencies().getOrDefault(PlayerBehavioralProfile.Tendency.HUNTER, 0);
        int passive = profile.tendencies().getOrDefault(PlayerBehavioralProfile.Tendency.PASSIVE, 0);
        // Requires strictly more hunter than passive. A tie falls through to the block comparison,
        // and equal placed and broken counts give the last line.
        if (hunter > passive) {
            lines.add("It approaches living threats; this may be an error in the catalogue.");
        } else if (profile.blocksPlaced() > profile.blocksBroken()) {
            lines.add("It adds pieces to places that did not request completion.");
        } else {
            lines.add("It avoids confrontation, except in the entries where it does not.");
        }
        // Exactly three lines were added above, so the sublist keeps all of them. The copy makes
        // the result immutable.
        return List.copyOf(lines.subList(0, 3));
    }

    /**
     * Used whenever load fails. Each of the seven books has a single page, and books 3 and 7 still
     * carry placeholders, so personalization works on this pool too.
     */
    private static ParagraphAisleBookPool fallback() {
        List<BookDefinition> books = List.of(
                new BookDefinition("A Book With No Title", List.of(
                        "Please return this when you are finished being here.")),
                new BookDefinition("The Proper Arrangement of Empty Rooms", List.of(
                        "The room you left is filed after this one.")),
                new BookDefinition("People Observed Between Paragraphs", List.of(
                        "SUBJECT: ${player}\n\n${observation1}")),
                new BookDefinition("An Index of Missing Things", List.of(
                        "NAMES — [REDACTED]\n\nYOU — see CURRENT COPY.")),
                new BookDefinition("Do Not Read Beyond This Page", List.of(
                        "DON'T LOOK DOWN THE AISLE.")),
                new BookDefinition("The Seventh Book", List.of(
                        "The remaining volume is already carrying you.")),
                new BookDefinition("${player}, Abridged", List.of(
                        "${observation1}\n\nThis copy may now be returned.")));
        return new ParagraphAisleBookPool(books);
    }

    /**
     * Rendered book for one player. The number is the 1-based value passed to personalize.
     */
    record ScriptedBook(int number, class_2561 title, List<class_2561> pages) {
    }

    /**
     * Unrendered title and page strings that may still contain placeholders.
     */
    private record BookDefinition(String title, List<String> pages) {
    }
}
