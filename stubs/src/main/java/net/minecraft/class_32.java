// Stand-in for Minecraft's LevelStorageSource (intermediary class_32): the saves folder and access to one world in it.
package net.minecraft;

import java.nio.file.Path;

public class class_32 {
    private final Path savesDir;

    // host-side
    public class_32(Path savesDir) { this.savesDir = savesDir; }

    // host-side: access to the world folder of that name.
    public class_5143 createAccess(String levelId) { return new class_5143(savesDir.resolve(levelId)); }

    /** LevelStorageSource.LevelStorageAccess */
    public static class class_5143 {
        private final Path levelDir;

        /**
         * Takes no session lock, unlike the game's access, which locks the world folder.
         */
        class_5143(Path levelDir) { this.levelDir = levelDir; }

        // host-side (getLevelPath): a file or folder of the world.
        public Path levelPath(class_5218 resource) { return levelDir.resolve(resource.id()).normalize(); }

        // host-side (getDimensionPath): the overworld keeps its files in the world folder, others under dimensions/<ns>/<path>.
        public Path dimensionPath(class_5321<class_1937> dimension) {
            if (dimension == class_1937.field_25179) return levelDir;
            return levelDir.resolve("dimensions").resolve(dimension.method_29177().method_12836()).resolve(dimension.method_29177().method_12832());
        }
    }
}
