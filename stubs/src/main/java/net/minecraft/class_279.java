// Stand-in for Minecraft's PostChain (intermediary class_279): reads the post effect's passes and their uniforms; nothing is drawn.
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import dev.dorrario.dreamshift.mixin.client.PostChainAccessor;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

// Implements the mod's accessor, as the host's weaving of PostChainAccessor would.
public class class_279 implements AutoCloseable, PostChainAccessor {
    private final List<class_283> passes = new ArrayList<>();

    public class_279(class_1060 textureManager, class_5912 resources, class_276 screenTarget, class_2960 effect) throws IOException {
        try (InputStream stream = resources.open(effect)) {
            JsonObject json = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            // Targets and each pass's in and out targets are ignored here, while Minecraft creates
            // them and checks that they exist.
            if (json.has("passes")) {
                for (JsonElement element : json.getAsJsonArray("passes")) {
                    JsonObject pass = element.getAsJsonObject();
                    List<String> uniforms = new ArrayList<>();
                    if (pass.has("uniforms")) {
                        pass.getAsJsonArray("uniforms").forEach(uniform -> uniforms.add(uniform.getAsJsonObject().get("name").getAsString()));
                    }
                    passes.add(new class_283(new class_280(pass.get("name").getAsString(), uniforms)));
                }
            }
        } catch (JsonParseException | IllegalStateException | NullPointerException | UnsupportedOperationException malformed) {
            throw new IOException("Invalid post effect " + effect, malformed);
        }
    }

    /** process: runs the passes, which draw nothing without a GPU. */
    public void method_1258(float partialTick) {
    }

    /** resize: the chain's targets are GPU buffers, so there is nothing to resize. */
    public void method_1259(int width, int height) {
    }

    @Override
    public List<class_283> dreamshift$getPasses() {
        return passes;
    }

    @Override
    public void close() {
        passes.clear();
    }
}
