// Stand-in for Architectury API's Platform: the game folder and the loaded mods, as the host sets them.
package dev.architectury.platform;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class Platform {
    private static final Map<String, Mod> MODS = new LinkedHashMap<>();
    private static Path gameFolder = Path.of("run").toAbsolutePath();

    private Platform() {
    }

    public static Path getGameFolder() { return gameFolder; }

    public static Path getConfigFolder() { return gameFolder.resolve("config"); }

    /**
     * This is always true here, but Architectury answers for the loader actually running.
     */
    public static boolean isFabric() { return true; }

    public static boolean isModLoaded(String id) { return MODS.containsKey(id); }

    public static Optional<Mod> getOptionalMod(String id) { return Optional.ofNullable(MODS.get(id)); }

    // Host-side: where the game keeps its files (default run/ under the working directory).
    public static void setGameFolder(Path folder) { gameFolder = folder.toAbsolutePath(); }

    // Host-side: a mod the loader found (the launcher adds dreamshift from fabric.mod.json).
    public static void addMod(String id, String version) {
        MODS.put(id, new Mod() {
            @Override public String getModId() { return id; }
            @Override public String getVersion() { return version; }
        });
    }
}
