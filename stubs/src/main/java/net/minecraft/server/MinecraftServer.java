// Stand-in for Minecraft's MinecraftServer: only what Dreamshift calls, plus what the host launcher drives.
package net.minecraft.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dev.architectury.event.events.common.TickEvent;
import dev.architectury.registry.ReloadListenerRegistry;
import dev.dorrario.dreamshift.mixin.MinecraftServerAccessor;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.stream.Stream;
import net.minecraft.class_1928;
import net.minecraft.class_2170;
import net.minecraft.class_2248;
import net.minecraft.class_1937;
import net.minecraft.class_1959;
import net.minecraft.class_1972;
import net.minecraft.class_2370;
import net.minecraft.class_2794;
import net.minecraft.class_2874;
import net.minecraft.class_2897;
import net.minecraft.class_2960;
import net.minecraft.class_2989;
import net.minecraft.class_3218;
import net.minecraft.class_3229;
import net.minecraft.class_3232;
import net.minecraft.class_32;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_3302;
import net.minecraft.class_3312;
import net.minecraft.class_3324;
import net.minecraft.class_3485;
import net.minecraft.class_3949;
import net.minecraft.class_3950;
import net.minecraft.class_5218;
import net.minecraft.class_5219;
import net.minecraft.class_5268;
import net.minecraft.class_5269;
import net.minecraft.class_5321;
import net.minecraft.class_5363;
import net.minecraft.class_5455;
import net.minecraft.class_60;
import net.minecraft.class_6862;
import net.minecraft.class_6861;
import net.minecraft.class_6880;
import net.minecraft.class_7157;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

// The server keeps its world in <game folder>/world; data packs are read from the classpath and world/datapacks/<pack>/data.
public class MinecraftServer implements MinecraftServerAccessor {
    private final Executor executor = this::execute;
    private final class_32.class_5143 storageSource;
    // Chunk loading progress is not reported by the stand-in.
    private final class_3950 progressListenerFactory = radius -> new class_3949() {};
    private final Map<class_5321<class_1937>, class_3218> levels = new LinkedHashMap<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final class_3324 playerList = new class_3324(this);
    private final class_5455 registryAccess = new class_5455();
    private final class_2370<class_2874> dimensionTypes = registryAccess.add(new class_2370<>(class_7924.field_41241));
    private final class_2370<class_5363> levelStems = registryAccess.add(new class_2370<>(class_7924.field_41224));
    private final class_2370<class_1959> biomes = registryAccess.add(new class_2370<>(class_7924.field_41236));
    private final class_3300 resourceManager;
    private final class_1928 gameRules = new class_1928();
    private final class_3312 profileCache;
    private final class_2989 advancements = new class_2989();
    private final class_60 lootData = new class_60();
    private final class_3485 structureManager;
    private final class_2170 commands;
    private final class_5219 worldData;
    private int tickCount;
    private volatile boolean running = true;
    private boolean commandBlocksEnabled;

    // host-side: sets up the world folder, reads the data packs' dimension types and dimensions, and creates
    // the overworld and a level for each dimension.
    public MinecraftServer(Path gameDir, long seed) {
        this.worldData = new class_5219(seed);
        this.storageSource = new class_32(gameDir).createAccess("world");
        this.resourceManager = new class_6861(class_3264.field_14190, dataPackRoots(storageSource.levelPath(class_5218.field_24188).resolve("datapacks")));
        this.profileCache = new class_3312(gameDir.resolve("usercache.json"));
        this.structureManager = new class_3485(resourceManager, storageSource.levelPath(class_5218.field_24188).resolve("generated"));
        // Built after the mod initialised: making it fires the command registration event.
        this.commands = new class_2170(class_2170.class_5364.field_25421, new class_7157());
        biomes.register(class_1972.field_9473.method_29177(), new class_1959());
        class_2960 overworld = class_1937.field_25179.method_29177();
        dimensionTypes.register(overworld, new class_2874(-64, 384));
        levelStems.register(overworld, new class_5363(dimensionTypes.method_40290(class_5321.method_29179(class_7924.field_41241, overworld)), flat(List.of(), class_1972.field_9473)));
        // Only min_y and height are read; Minecraft's dimension types carry many more fields.
        readJson("dimension_type", (id, json) -> dimensionTypes.register(id, new class_2874(json.get("min_y").getAsInt(), json.get("height").getAsInt())));
        readJson("dimension", (id, json) -> levelStems.register(id, new class_5363(
                dimensionTypes.method_40290(class_5321.method_29179(class_7924.field_41241, new class_2960(json.get("type").getAsString()))),
                generator(json.getAsJsonObject("generator")))));
        // Block tags: ids the stand-in's block registry lacks are skipped.
        readJson("tags/blocks", (id, json) -> json.getAsJsonArray("values").forEach(value -> {
            class_2248 block = class_7923.field_41175.method_10223(new class_2960(value.getAsString()));
            if (block != null) class_7923.field_41175.tagged(class_6862.method_40092(class_7924.field_41254, id)).add(block);
        }));
        for (class_5363 stem : levelStems) createLevel(class_5321.method_29179(class_7924.field_41223, levelStems.method_10221(stem)), stem);
        reloadResources();
    }

    // host-side (reloadResources, as /reload does): the server's advancements, loot tables and the data reload
    // listeners mods registered through Architectury read the data packs again.
    public void reloadResources() {
        advancements.reload(resourceManager);
        lootData.reload(resourceManager);
        for (class_3302 listener : ReloadListenerRegistry.listeners(class_3264.field_14190)) listener.reload(resourceManager);
    }

    private static List<Path> dataPackRoots(Path datapacks) {
        if (!Files.isDirectory(datapacks)) return List.of();
        try (Stream<Path> packs = Files.list(datapacks)) {
            // Every entry counts as a pack, in path order, with no pack.mcmeta needed; Minecraft
            // orders packs by the world's enabled pack list.
            return packs.map(pack -> pack.resolve("data")).sorted().toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // Reads <ns>/<folder>/<path>.json of every data pack as the entry <ns>:<path>.
    private void readJson(String folder, BiConsumer<class_2960, JsonObject> entry) {
        resourceManager.method_14488(folder, id -> id.method_12832().endsWith(".json")).forEach((file, resource) -> {
            String path = file.method_12832();
            try (Reader reader = resource.method_43039()) {
                entry.accept(new class_2960(file.method_12836(), path.substring(folder.length() + 1, path.length() - 5)), JsonParser.parseReader(reader).getAsJsonObject());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    // A flat generator keeps its layers and biome; any other generator becomes an empty flat one, since terrain
    // generation is left out.
    private class_2794 generator(JsonObject json) {
        JsonObject settings = json.getAsJsonObject("settings");
        if (!"minecraft:flat".equals(json.get("type").getAsString()) || settings == null) return flat(List.of(), class_1972.field_9473);
        List<class_3229> layers = new ArrayList<>();
        if (settings.has("layers")) settings.getAsJsonArray("layers").forEach(e -> layers.add(new class_3229(e.getAsJsonObject().get("height").getAsInt(),
                class_7923.field_41175.method_10223(new class_2960(e.getAsJsonObject().get("block").getAsString())))));
        class_2960 biome = new class_2960(settings.has("biome") ? settings.get("biome").getAsString() : "minecraft:the_void");
        // An unknown biome id gets a new empty biome here; Minecraft rejects a dimension that
        // names an unknown biome.
        if (!biomes.method_10250(biome)) biomes.register(biome, new class_1959());
        return flat(layers, class_5321.method_29179(class_7924.field_41236, biome));
    }

    private class_2897 flat(List<class_3229> layers, class_5321<class_1959> biomeKey) {
        class_6880<class_1959> biome = biomes.method_40290(biomeKey);
        return new class_2897(new class_3232(Optional.empty(), biome, List.of()).method_46727(layers, Optional.empty(), biome));
    }

    // host-side: creates a level for the stem and adds it to the levels the server ticks. The overworld keeps the
    // world's clock; the other levels read it through a derived view.
    public class_3218 createLevel(class_5321<class_1937> dimension, class_5363 stem) {
        boolean overworld = dimension == class_1937.field_25179;
        class_5268 data = overworld ? worldData.method_27859() : new class_5269(worldData, worldData.method_27859());
        class_3218 level = new class_3218(this, executor, storageSource, data, dimension, stem,
                progressListenerFactory.method_17266(11), false, worldData.seed(), List.of(), overworld, null);
        levels.put(dimension, level);
        return level;
    }

    /** getLevel: null when no level has that key. */
    public class_3218 method_3847(class_5321<class_1937> dimension) { return levels.get(dimension); }

    /** overworld */
    public class_3218 method_30002() { return levels.get(class_1937.field_25179); }

    /** getAllLevels (a snapshot, so callers may add or remove levels while iterating) */
    public Iterable<class_3218> method_3738() { return List.copyOf(levels.values()); }

    /** getWorldData */
    public class_5219 method_27728() { return worldData; }

    /** getPlayerList */
    public class_3324 method_3760() { return playerList; }

    /** getResourceManager: the server's data packs. */
    public class_3300 method_34864() { return resourceManager; }

    /** registryAccess */
    public class_5455 method_30611() { return registryAccess; }

    /** getWorldPath */
    public Path method_27050(class_5218 resource) { return storageSource.levelPath(resource); }

    /** getTickCount */
    public int method_3780() { return tickCount; }

    public boolean isCommandBlockEnabled() { return commandBlocksEnabled; }

    // The same member under its intermediary name (the mixin's @Redirect names it isCommandBlockEnabled).
    public boolean method_3812() { return isCommandBlockEnabled(); }

    /** getCommands */
    public class_2170 method_3734() { return commands; }

    /** getProfileCache */
    public class_3312 method_3793() { return profileCache; }

    /** getAdvancements */
    public class_2989 method_3851() { return advancements; }

    // host-side
    public class_1928 gameRules() { return gameRules; }

    // host-side
    public class_3485 structureManager() { return structureManager; }

    /** execute: queues the task to run on the server thread at the start of the next tick. */
    public void execute(Runnable task) { tasks.add(task); }

    // host-side (tickServer): runs the queued tasks, ticks every level, then fires Architectury's server tick event.
    public void tickServer() {
        tickCount++;
        for (int pending = tasks.size(); pending > 0; pending--) {
            Runnable task = tasks.poll();
            if (task != null) task.run();
        }
        for (class_3218 level : method_3738()) level.tick();
        TickEvent.SERVER_POST.invoker().tick(this);
    }

    // host-side (getLootData)
    public class_60 lootData() { return lootData; }

    // host-side
    public boolean isRunning() { return running; }

    // host-side (stopServer): saves every level's data and marks the server stopped (the launcher fires the stopping event).
    public void stop() {
        running = false;
        for (class_3218 level : method_3738()) level.method_14176(null, true, false);
    }

    @Override public Executor dreamshift$getExecutor() { return executor; }

    @Override public class_32.class_5143 dreamshift$getStorageSource() { return storageSource; }

    @Override public class_3950 dreamshift$getProgressListenerFactory() { return progressListenerFactory; }

    @Override public Map<class_5321<class_1937>, class_3218> dreamshift$getLevels() { return levels; }
}
