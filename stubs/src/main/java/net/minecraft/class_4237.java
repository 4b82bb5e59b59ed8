// Stand-in for Minecraft's SoundBufferLibrary (intermediary class_4237): opens sound files as audio streams.
package net.minecraft;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

public class class_4237 {
    private final class_5912 field_18943; // resourceManager

    public class_4237(class_5912 resources) {
        this.field_18943 = resources;
    }

    /** getStream: the looping flag changes nothing, as the streams hold no audio to repeat. */
    public CompletableFuture<class_4234> getStream(class_2960 path, boolean looping) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return new class_4228(field_18943.open(path));
            } catch (IOException exception) {
                throw new CompletionException(exception);
            }
        }, class_156.method_18349());
    }
}
