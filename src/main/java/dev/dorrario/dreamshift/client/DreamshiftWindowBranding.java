/*
 * Brands the game window with a title and an icon, driven by the enableMainMenuTheme setting.
 * apply reads that setting each time it is called. While the theme is enabled it sets the title on
 * every call but loads the icon only until a load succeeds, with iconApplied recording the result.
 * Once the theme is disabled it restores the vanilla icon, and only when a custom icon was
 * applied. registerConfigListener hooks config save and load so that each one queues
 * minecraft.method_24288 on the client. The icon reaches the window through class_6417 when
 * class_310.field_1703 is set, and otherwise as a pixel buffer passed to GLFW.
 */
package dev.dorrario.dreamshift.client;

import dev.architectury.platform.Mod;
import dev.architectury.platform.Platform;
import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.config.DreamshiftConfig;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import me.shedaniel.autoconfig.AutoConfig;
import me.shedaniel.autoconfig.ConfigHolder;

import net.minecraft.class_1011;
import net.minecraft.class_1041;
import net.minecraft.class_1269;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_6417;
import net.minecraft.class_8518;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWImage;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Applies the Project: Dreamshift branding to the operating-system window: the
 * title and the application icon.
 */
public final class DreamshiftWindowBranding {
    private static final class_2960 WINDOW_ICON = Dreamshift.id("app_icon.png");

    /**
     * Tells apply whether the custom icon is on the window, which both stops it reloading the icon
     * each call and decides whether a restore is needed.
     */
    private static boolean iconApplied;
    /**
     * Stops a second call from adding duplicate listeners, which would queue two refreshes for
     * every save or load.
     */
    private static boolean configListenerRegistered;

    private DreamshiftWindowBranding() {
    }

    /** Refreshes the window title whenever the configuration is saved or loaded. */
    public static void registerConfigListener() {
        if (configListenerRegistered) {
            return;
        }
        ConfigHolder<DreamshiftConfig> configHolder = AutoConfig.getConfigHolder(DreamshiftConfig.class);
        configHolder.registerSaveListener((holder, config) -> {
            refresh();
            return class_1269.field_5811;
        });
        configHolder.registerLoadListener((holder, config) -> {
            refresh();
            return class_1269.field_5811;
        });
        configListenerRegistered = true;
    }

    private static void refresh() {
        class_310 minecraft = class_310.method_1551();
        // The listener does not do the work itself; it queues method_24288 on the client's
        // executor.
        minecraft.execute(minecraft::method_24288);
    }

    /**
     * Applies the title and icon while the main menu theme is enabled, and
     * restores the vanilla icon once the theme is disabled.
     */
    public static void apply(class_310 minecraft) {
        class_1041 window = minecraft.method_22683();
        if (!DreamshiftConfig.get().enableMainMenuTheme) {
            if (iconApplied) {
                // If restoring fails, iconApplied stays true, so the restore is attempted again on
                // the next apply call.
                iconApplied = !restoreVanillaIcon(minecraft, window);
            }
            return;
        }

        // The title is reset on every apply call while enabled, unlike the icon, which is loaded
        // only until a load succeeds.
        window.method_24286(title());

        if (!iconApplied) {
            // A failed load leaves iconApplied false, so the next apply call tries again.
            iconApplied = applyIcon(minecraft, window);
        }
    }

    private static boolean restoreVanillaIcon(class_310 minecraft, class_1041 window) {
        try {
            window.method_4491(minecraft.method_45573(), class_8518.field_44650);
            return true;
        } catch (IOException | RuntimeException exception) {
            Dreamshift.LOGGER.warn("Failed to restore the vanilla Minecraft window icon.", exception);
            return false;
        }
    }

    public static String title() {
        return "Project: Dreamshift v" + displayVersion();
    }

    private static String displayVersion() {
        // With no mod under the id "dreamshift", the version falls back to "dev", giving the title
        // "Project: Dreamshift vdev".
        String version = Platform.getOptionalMod("dreamshift")
                .map(Mod::getVersion)
                .orElse("dev");
        // matches needs the whole string to match, so only three numeric parts ending in exactly 0
        // are trimmed: "1.4.0" becomes "1.4", while "1.4.10", "1.4.0-beta" and "dev" are returned
        // unchanged.
        if (version.matches("\\d+\\.\\d+\\.0")) {
            return version.substring(0, version.length() - 2);
        }
        return version;
    }

    /** Returns {@code true} once the icon has actually been handed to the OS. */
    private static boolean applyIcon(class_310 minecraft, class_1041 window) {
        // The branch logged as the macOS path passes a resource opener to class_6417 and never
        // builds a pixel buffer.
        if (class_310.field_1703) {
            try {
                class_6417.method_41718(() -> minecraft.method_1478().open(WINDOW_ICON));
                return true;
            } catch (IOException | RuntimeException exception) {
                Dreamshift.LOGGER.warn("Failed to apply Dreamshift macOS application icon.", exception);
                return false;
            }
        }

        // try-with-resources closes the stream and the image and pops the stack frame in reverse
        // order, whether the icon is set or an exception occurs.
        try (InputStream stream = minecraft.method_1478().open(WINDOW_ICON);
             class_1011 image = class_1011.method_4309(stream);
             MemoryStack stack = MemoryStack.stackPush()) {
            // Four bytes per pixel, so a 16x16 icon takes 16*16*4 = 1024 bytes. This off-heap
            // block is not tied to the stack frame, so the finally frees it explicitly.
            ByteBuffer pixels = MemoryUtil.memAlloc(image.method_4307() * image.method_4323() * 4);
            try {
                pixels.asIntBuffer().put(image.method_48463());
                // The GLFWImage struct is allocated on the MemoryStack and is released when the
                // stack frame pops at the end of the try.
                GLFWImage.Buffer icons = GLFWImage.malloc(1, stack);
                icons.width(image.method_4307());
                icons.height(image.method_4323());
                icons.pixels(pixels);
                // GLFW copies the icon pixels during this call, which is why pixels can be freed
                // in the finally right after it.
                GLFW.glfwSetWindowIcon(window.method_4490(), icons);
                return true;
            } finally {
                MemoryUtil.memFree(pixels);
            }
        } catch (IOException | RuntimeException exception) {
            Dreamshift.LOGGER.warn("Failed to apply Dreamshift window icon.", exception);
            return false;
        }
    }
}
