/*
 * Starts a launcher with a custom dreamspace folder and, in one test, checks window branding, main
 * menu texture remapping, the config screen and the slippage world overlay. DreamshiftConfig
 * fields are flipped between steps. The config is the shared instance from DreamshiftConfig.get,
 * so each change holds for the rest of the test.
 */
package dev.dorrario.dreamshift.client;

import static org.junit.jupiter.api.Assertions.*;

import dev.dorrario.dreamshift.config.DreamshiftConfig;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Window branding (title and icon), main menu theme, config screen and the world render hook. */
class ClientPresentationTest {
    /**
     * Id in the minecraft namespace, used to compare textures before and after remapping.
     */
    static class_2960 vanilla(String path) { return new class_2960("minecraft", path); }

    @Test
    void clientShowsTheModsLook(@TempDir Path dir) throws Exception {
        Files.writeString(Files.createDirectories(dir.resolve("custom_dreamspaces/still/region")).resolve("r.0.0.mca"), "x");
        Launcher host = Launcher.start(dir);
        class_310 client = host.client();
        DreamshiftConfig config = DreamshiftConfig.get();

        // The icon goes to GLFW, which has no window here: the mod logs that and keeps the title.
        DreamshiftWindowBranding.apply(client);
        assertEquals("Project: Dreamshift v0.14.2", client.method_22683().getTitle());
        // With the theme off, apply leaves the title set next unchanged.
        config.enableMainMenuTheme = false;
        client.method_22683().method_24286("Minecraft 1.20.1");
        DreamshiftWindowBranding.apply(client);
        assertEquals("Minecraft 1.20.1", client.method_22683().getTitle());

        class_2960 logo = vanilla("textures/gui/title/minecraft.png");
        // Theme still off: the vanilla logo maps to itself.
        assertEquals(logo, DreamshiftMainMenuTheme.texture(logo));
        config.enableMainMenuTheme = true;
        for (String path : new String[] {"textures/gui/title/minecraft.png", "textures/gui/title/edition.png", "textures/gui/title/background/panorama_3.png"}) {
            class_2960 themed = DreamshiftMainMenuTheme.texture(vanilla(path));
            assertEquals(new class_2960("dreamshift", path), themed);
            // Opening and closing each themed id shows the file can be read from the client's
            // resources.
            client.method_1478().open(themed).close();
        }
        // The panorama overlay and the options background keep their vanilla ids even with the
        // theme on.
        for (String path : new String[] {"textures/gui/title/background/panorama_overlay.png", "textures/gui/options_background.png"})
            assertEquals(vanilla(path), DreamshiftMainMenuTheme.texture(vanilla(path)));

        class_442 title = new class_442();
        client.method_1507(title);
        host.openConfigScreen();
        assertEquals("Dreamshift Settings", client.field_1755.method_25440().getString());
        host.closeScreen();
        // Closing the config screen returns to the title screen that was open before it.
        assertSame(title, client.field_1755);
        client.method_1507(null);

        // World render hook: each frame draws an open slippage face near the player in legacy mode; the
        // canonical (baked model) mode leaves the overlay off.
        class_2338 wall = host.player().method_24515().method_10069(3, 0, 0);
        host.player().method_51469().method_8501(wall, class_2246.field_10360.method_9564());
        host.player().method_51469().method_8501(wall.method_10084(), class_2246.field_10360.method_9564());
        host.player().method_36456(-90.0F);
        host.run("dreamshift slippage create");
        // Legacy mode is off at this point, so the created face draws nothing; with it on the same
        // face draws, and after remove nothing is drawn again.
        assertEquals(0, frameVertices(client));
        config.legacyMode = true;
        assertTrue(frameVertices(client) > 0);
        host.run("dreamshift slippage remove");
        assertEquals(0, frameVertices(client));
        host.stop();
    }

    static long frameVertices(class_310 client) {
        long before = class_286.drawnVertices();
        client.renderFrame(0.0F);
        return class_286.drawnVertices() - before;
    }
}
