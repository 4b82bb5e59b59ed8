package dev.dorrario.dreamshift.compat.dimension.fabric;

import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.compat.dimension.DimensionProvider;
import dev.dorrario.dreamshift.mixin.MinecraftServerAccessor;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1937;
import net.minecraft.class_3218;
import net.minecraft.class_5269;
import net.minecraft.class_5321;
import net.minecraft.class_5363;
import net.minecraft.server.MinecraftServer;

/**
 * Fabric has no runtime dimension API, so this provider builds the ServerLevel itself from the
 * server's own executor, save access and progress listener factory, and adds it to or takes it
 * from the server's live level map. Calls must come from the server thread, between ticks.
 */
public final class DimensionProviderPlatformImpl implements DimensionProvider {
    private static final DimensionProviderPlatformImpl INSTANCE = new DimensionProviderPlatformImpl();

    private DimensionProviderPlatformImpl() {
    }

    public static DimensionProvider create() {
        return INSTANCE;
    }

    @Override
    public boolean createDimension(MinecraftServer server, class_5321<class_1937> id, class_5363 options) {
        // Changes to this map are what add or remove a level on the running server, so every write
        // here takes effect at once.
        MinecraftServerAccessor accessor = (MinecraftServerAccessor) server;
        Map<class_5321<class_1937>, class_3218> levels = accessor.dreamshift$getLevels();
        // An id already in the map counts as success, so asking again for a live dimension creates
        // nothing and changes nothing.
        if (levels.containsKey(id)) {
            return true;
        }
        try {
            // Like the game's own extra levels, the level reads the overworld's level data through
            // a derived view and never ticks its clock (tickTime false). A zero biome zoom seed is enough for the
            // single-biome dreamspace stem, and no spawn area is prepared, so the progress
            // listener tracks none.
            class_3218 level = new class_3218(
                    server,
                    accessor.dreamshift$getExecutor(),
                    accessor.dreamshift$getStorageSource(),
                    new class_5269(server.method_27728(), server.method_27728().method_27859()),
                    id,
                    options,
                    accessor.dreamshift$getProgressListenerFactory().method_17266(0),
                    false,
                    0L,
                    List.of(),
                    false,
                    null);
            // The level enters the map only once construction succeeded, so a failure leaves the
            // server's levels as they were.
            levels.put(id, level);
            return true;
        } catch (RuntimeException exception) {
            // Construction failures are logged and reported as false instead of reaching the
            // caller.
            Dreamshift.LOGGER.warn("Failed to create dimension {} at runtime.", id.method_29177(), exception);
            return false;
        }
    }

    /**
     * Callers flush the level's storage first (DreamspaceStorageFlusher), so removal only takes
     * it off the map and closes it. The overworld is never removed.
     */
    @Override
    public boolean removeDimension(MinecraftServer server, class_5321<class_1937> id) {
        // The overworld is refused with false; every other id, loaded or not, ends in true.
        if (class_1937.field_25179.equals(id)) {
            return false;
        }
        class_3218 level = ((MinecraftServerAccessor) server).dreamshift$getLevels().remove(id);
        // An id that was not loaded counts as already removed.
        if (level == null) {
            return true;
        }
        try {
            level.close();
        } catch (IOException exception) {
            // The level is already off the map, so the removal stands; only its files may linger.
            Dreamshift.LOGGER.warn("Failed to close removed dimension {}.", id.method_29177(), exception);
        }
        return true;
    }

    @Override
    public boolean isDimensionAvailable(MinecraftServer server, class_5321<class_1937> id) {
        // Available means the server holds a level under this id right now, whether or not this
        // provider created it.
        return server.method_3847(id) != null;
    }

    /**
     * The created levels are not in the server's level stem registry, so a restarted server does
     * not load them until they are created again.
     */
    @Override
    public boolean persistsAcrossRestart() {
        return false;
    }
}
