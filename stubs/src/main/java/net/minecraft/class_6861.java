// Stand-in for Minecraft's MultiPackResourceManager (intermediary class_6861): the classpath's packs plus pack folders, later ones on top.
package net.minecraft;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Unlike the game's MultiPackResourceManager, which is built from a list of loaded packs, this
 * stub finds its roots itself, from the classpath's folders of the given type and from plain
 * directories; later roots still win for a single lookup and for listing.
 */
public class class_6861 implements class_3300 {
    // Each root holds namespace folders: <root>/<namespace>/<path>.
    private final List<Path> roots = new ArrayList<>();

    // host-side: the "assets" or "data" folders of every classpath entry, then the given folders (each laid out like them).
    public class_6861(class_3264 type, List<Path> extraRoots) {
        try {
            Enumeration<URL> urls = class_6861.class.getClassLoader().getResources(type.directory());
            for (URL url : Collections.list(urls)) roots.add(toPath(url));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (Path root : extraRoots) if (Files.isDirectory(root)) roots.add(root);
    }

    private static Path toPath(URL url) throws IOException {
        try {
            URI uri = url.toURI();
            if (!"jar".equals(uri.getScheme())) return Path.of(uri);
            String entry = uri.getSchemeSpecificPart().substring(uri.getSchemeSpecificPart().indexOf("!/") + 1);
            FileSystem fs;
            try {
                fs = FileSystems.newFileSystem(uri, Map.of());
            } catch (FileSystemAlreadyExistsException e) {
                fs = FileSystems.getFileSystem(uri);
            }
            return fs.getPath(entry);
        } catch (java.net.URISyntaxException e) {
            throw new IOException(e);
        }
    }

    @Override public Optional<class_3298> method_14486(class_2960 id) {
        for (int i = roots.size() - 1; i >= 0; i--) {
            Path file = roots.get(i).resolve(id.method_12836()).resolve(id.method_12832());
            if (Files.isRegularFile(file)) return Optional.of(new class_3298(file));
        }
        return Optional.empty();
    }

    @Override public Map<class_2960, class_3298> method_14488(String folder, Predicate<class_2960> filter) {
        Map<class_2960, class_3298> found = new TreeMap<>();
        for (Path root : roots) {
            try (Stream<Path> namespaces = Files.list(root)) {
                for (Path namespace : namespaces.filter(Files::isDirectory).toList()) {
                    Path base = namespace.resolve(folder);
                    if (!Files.isDirectory(base)) continue;
                    try (Stream<Path> files = Files.walk(base)) {
                        for (Path file : files.filter(Files::isRegularFile).toList()) {
                            String path = namespace.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/");
                            class_2960 id = class_2960.method_12829(stripSlash(namespace.getFileName().toString()) + ":" + path);
                            if (id != null && filter.test(id)) found.put(id, new class_3298(file));
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return found;
    }

    // Folder names inside a jar end in "/".
    private static String stripSlash(String name) {
        return name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
    }
}
