/*
 * Scans the mod's main Java sources with regular expressions and checks what it finds against the
 * packaged assets: translation keys against the English language file, and texture paths against
 * resources on the test classpath. Both tests use matches, which walks the source tree and
 * collects the first capture group of every match into a sorted set. A key used in several files
 * is therefore checked once, and failures list the keys in order.
 */
package dev.dorrario.dreamshift;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;

/** The resources match the code: every translation key it sends and every texture it names. */
class ResourcesTest {
    /**
     * Relative path, so it resolves against the directory the tests run from; from any other
     * directory Files.walk throws NoSuchFileException.
     */
    private static final Path SOURCES = Path.of("src/main/java/dev/dorrario/dreamshift");

    @Test
    void everyTranslationKeyHasEnglishText() throws IOException {
        // Only whole quoted string literals are captured: a key under command, item or screen with
        // the dreamshift segment, plus the single key menu.quit.
        Set<String> missing = matches("\"((?:command|item|screen)\\.dreamshift\\.[a-z_.]+|menu\\.quit)\"");
        // Only top-level JSON keys count; what is left are used keys with no English text, and
        // comparing with an empty set prints them on failure.
        missing.removeAll(json("/assets/dreamshift/lang/en_us.json").keySet());
        assertEquals(Set.of(), missing);
    }

    @Test
    void everyNamedTextureIsShipped() throws IOException {
        // The optional textures/ group lets those paths hold any characters; other paths must be
        // lowercase letters, underscores and slashes ending in .png.
        for (String path : matches("Dreamshift\\.id\\(\"((?:textures/.*)?[a-z_/]+\\.png)\"\\)")) {
            assertNotNull(getClass().getResource("/assets/dreamshift/" + path), path);
        }
    }

    private static Set<String> matches(String regex) throws IOException {
        Set<String> found = new TreeSet<>();
        Pattern pattern = Pattern.compile(regex);
        try (Stream<Path> files = Files.walk(SOURCES)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".java")).toList()) {
                // find() resumes after the previous match, so every occurrence in each file is
                // collected, and the set drops repeats.
                for (Matcher m = pattern.matcher(Files.readString(file)); m.find(); ) found.add(m.group(1));
            }
        }
        return found;
    }

    private JsonObject json(String resource) throws IOException {
        try (var in = new InputStreamReader(getClass().getResourceAsStream(resource), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }
}
