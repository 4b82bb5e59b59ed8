// Stand-in for Minecraft's Resource (intermediary class_3298): one file of a pack, opened on demand.
package net.minecraft;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class class_3298 {
    private final Path file;

    // host-side: a file in a folder or jar on the classpath, or in a data pack folder.
    public class_3298(Path file) {
        this.file = file;
    }

    /** open */
    public InputStream method_14482() throws IOException { return Files.newInputStream(file); }

    /** openAsReader */
    public BufferedReader method_43039() throws IOException { return Files.newBufferedReader(file, StandardCharsets.UTF_8); }

    @Override public String toString() { return "Resource[" + file.toUri() + "]"; }
}
