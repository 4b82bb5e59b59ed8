/*
 * Holds the day time and weather the server sent for each dimension and writes them onto the
 * matching client level. update stores an entry and applies it at once. tick and
 * onVanillaEnvironmentPacket reapply every stored entry once DreamshiftClientReady reports the
 * client ready, so values replaced in the meantime are written back. The level for a dimension is
 * the client's current level when its dimension matches. Otherwise it comes from Immersive
 * Portals' ClientWorldLoader.getOptionalWorld, looked up by reflection only once.
 */
package dev.dorrario.dreamshift.client;

import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.world.DreamspaceWeather;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1937;
import net.minecraft.class_310;
import net.minecraft.class_5321;
import net.minecraft.class_638;

/**
 * Keeps the Dreamspace day time and weather received from the server applied to
 * the matching client levels, including client worlds supplied by Immersive
 * Portals when that mod is present.
 */
public final class DreamspaceEnvironmentClient {
    /**
     * Holds one entry per dimension; a later update for the same dimension replaces the earlier
     * entry.
     */
    private static final Map<class_5321<class_1937>, ClientEnvironment> ENVIRONMENTS = new HashMap<>();

    /**
     * Stays null when the Immersive Portals class or method is absent, in which case only the
     * current level can be matched.
     */
    private static Method immersivePortalsGetOptionalWorld;
    private static boolean resolvedImmersivePortals;

    private DreamspaceEnvironmentClient() {
    }

    /** Stores the environment for a dimension and applies it immediately. */
    public static void update(class_5321<class_1937> dimension, long dayTime, DreamspaceWeather weather) {
        ENVIRONMENTS.put(dimension, new ClientEnvironment(dayTime, weather));
        // When no matching level exists yet, apply does nothing here, but the entry stays stored
        // and a later reapply writes it.
        apply(dimension, ENVIRONMENTS.get(dimension));
    }

    /** Reapplies every stored environment each client tick. */
    public static void tick(class_310 minecraft) {
        if (!DreamshiftClientReady.isMinecraftReady(minecraft)) {
            return;
        }
        reapplyAll();
    }

    /** Reapplies every stored environment after vanilla has handled an environment packet. */
    public static void onVanillaEnvironmentPacket() {
        if (!DreamshiftClientReady.isMinecraftReady(class_310.method_1551())) {
            return;
        }
        reapplyAll();
    }

    private static void reapplyAll() {
        for (Map.Entry<class_5321<class_1937>, ClientEnvironment> entry : ENVIRONMENTS.entrySet()) {
            apply(entry.getKey(), entry.getValue());
        }
    }

    private static void apply(class_5321<class_1937> dimension, ClientEnvironment environment) {
        class_638 level = findClientLevel(dimension);
        if (level == null) {
            return;
        }

        level.method_8435(environment.dayTime());

        // Any weather other than CLEAR counts as raining: THUNDER sets both floats to 1.0, CLEAR
        // sets both to 0.0, and any other value sets 1.0 and then 0.0.
        boolean raining = environment.weather() != DreamspaceWeather.CLEAR;
        level.method_28104().method_157(raining);
        level.method_8519(raining ? 1.0F : 0.0F);
        level.method_8496(environment.weather() == DreamspaceWeather.THUNDER ? 1.0F : 0.0F);
    }

    private static class_638 findClientLevel(class_5321<class_1937> dimension) {
        class_310 minecraft = class_310.method_1551();
        // The current level is checked first, so reflection is used only for other dimensions.
        if (minecraft.field_1687 != null && minecraft.field_1687.method_27983().equals(dimension)) {
            return minecraft.field_1687;
        }
        resolveImmersivePortals();
        if (immersivePortalsGetOptionalWorld == null) {
            return null;
        }
        try {
            return (class_638) immersivePortalsGetOptionalWorld.invoke(null, dimension);
        } catch (ReflectiveOperationException | ClassCastException | LinkageError exception) {
            Dreamshift.LOGGER.debug("Could not access Immersive Portals client world {} for environment sync.",
                    dimension.method_29177(), exception);
            return null;
        }
    }

    private static void resolveImmersivePortals() {
        if (resolvedImmersivePortals) {
            return;
        }
        // Marked as resolved before the lookup, so a missing class is searched for only once
        // rather than on every tick.
        resolvedImmersivePortals = true;
        try {
            Class<?> clientWorldLoader = Class.forName("qouteall.imm_ptl.core.ClientWorldLoader");
            immersivePortalsGetOptionalWorld = clientWorldLoader.getMethod(
                    "getOptionalWorld", class_5321.class);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            immersivePortalsGetOptionalWorld = null;
        }
    }

    private record ClientEnvironment(long dayTime, DreamspaceWeather weather) {
    }
}
