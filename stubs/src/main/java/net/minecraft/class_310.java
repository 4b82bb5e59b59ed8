// Stand-in for Minecraft's Minecraft, the client (intermediary class_310): holds the client's state and parts; nothing is rendered or heard.
package net.minecraft;

import dev.architectury.event.events.client.ClientTickEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;

public class class_310 implements Executor {
    public static final boolean field_1703 = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac"); // ON_OSX
    private static class_310 instance;

    public class_746 field_1724; // player
    public class_638 field_1687; // level
    public class_437 field_1755; // screen
    public final class_315 field_1690 = new class_315(); // options
    public final class_327 field_1772 = new class_327(); // font
    public final class_761 field_1769 = new class_761(this); // levelRenderer
    private final class_1041 window = new class_1041(854, 480);
    private final class_276 mainRenderTarget = new class_276(854, 480);
    private final class_5912 resources = class_5912.classpathAssets();
    private final class_1060 textureManager = new class_1060(resources);
    private final class_1144 soundManager = new class_1144();
    private final class_1142 musicManager = new class_1142(this);
    private final class_1071 skinManager = new class_1071();
    private final class_4599 renderBuffers = new class_4599();
    private final class_776 blockRenderer = new class_776();
    private final class_824 blockEntityRenderDispatcher = new class_824();
    private final class_898 entityRenderDispatcher = new class_898();
    private final class_3268 vanillaPack = new class_3268();
    private final class_4184 camera = new class_4184();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final List<String> chatLines = new ArrayList<>();
    private String actionBarLine;
    private long skyTime;
    private String skyWeather;
    private class_634 connection;
    private float frameTime;
    private volatile boolean running = true;

    public class_310(class_542 gameConfig) {
        instance = this;
        method_24288();
    }

    /** getInstance */
    public static class_310 method_1551() {
        return instance;
    }

    /** Host-side: the client joins (or, after a dimension change, moves to) a level as the given local player. */
    public void joinLevel(class_638 level, class_746 player) {
        field_1687 = level;
        field_1724 = player;
        if (connection == null) {
            connection = new class_634(this);
        }
        method_1507(null);
    }

    /**
     * The old screen is removed, the new one opened at the window's size; with no level, null opens the title screen.
     * Each change is printed to standard output.
     */
    public void setScreen(class_437 screen) {
        if (field_1755 != null) {
            field_1755.method_25432();
            System.out.println("[screen] closed " + describe(field_1755));
        }
        // A dead player gets no death screen here, while Minecraft opens one, or respawns, when
        // null is set in a level.
        if (screen == null && field_1687 == null) {
            screen = new class_442();
        }
        field_1755 = screen;
        if (screen != null) {
            screen.method_25423(this, window.getWidth(), window.getHeight());
            System.out.println("[screen] opened " + describe(screen));
        }
    }

    private static String describe(class_437 screen) {
        String title = screen.method_25440().getString();
        return screen.getClass().getSimpleName() + (title.isEmpty() ? "" : " \"" + title + "\"")
                + (screen instanceof class_465<?> container ? ": " + container.contents() : "");
    }

    // setScreen and updateTitle (the mod's mixins inject into them under those names) under their intermediary names.
    public void method_1507(class_437 screen) { setScreen(screen); }

    public void method_24288() { updateTitle(); }

    /** Host-side: the Escape key, which closes a screen that allows it. */
    public void pressEscape() {
        if (field_1755 != null && field_1755.method_25422()) {
            field_1755.method_25419();
        }
    }

    /**
     * Host-side, once per client tick: runs the queued tasks, then the tick with Architectury's pre and post
     * client tick events around the level's clocks, the local player's move and the sound and music managers.
     */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        ClientTickEvent.CLIENT_PRE.invoker().tick(this);
        if (field_1687 != null) {
            field_1687.tickTime();
        }
        if (field_1724 != null) {
            field_1724.method_5773(); // the level ticks its entities: the local player moves
        }
        soundManager.tick();
        musicManager.tick();
        ClientTickEvent.CLIENT_POST.invoker().tick(this);
        reportSky();
    }

    /**
     * Host-side: the sky as the level shows it after a tick, printed when a time or weather packet (or the mod's
     * environment sync) changed it: the time of day jumped (not the clock running on or held still) or the
     * weather turned. The first level joined sets what later changes are measured from.
     */
    private void reportSky() {
        if (field_1687 == null) return;
        long time = field_1687.method_8532() % 24000L;
        String weather = field_1687.method_8478(1.0F) > 0.9F ? "thunder" : field_1687.method_8419() ? "rain" : "clear";
        if (skyWeather != null && (!weather.equals(skyWeather) || (time != skyTime && time != (skyTime + 1) % 24000L))) {
            System.out.println("[sky] time " + time + ", " + weather);
        }
        skyTime = time;
        skyWeather = weather;
    }

    /**
     * Host-side: one frame. Nothing is drawn, but the world-space renderers run through Fabric's world render
     * event with the camera at the player's eyes, the HUD through Fabric's HUD render event, and the open screen
     * renders.
     */
    public void renderFrame(float partialTick) {
        frameTime = partialTick;
        class_332 graphics = new class_332(this, renderBuffers.method_23000());
        if (field_1724 != null && field_1687 != null) {
            camera.setup(field_1724);
            WorldRenderEvents.AFTER_TRANSLUCENT.invoker().afterTranslucent(new WorldRenderContext(new class_4587(), camera, partialTick));
            HudRenderCallback.EVENT.invoker().onHudRender(graphics, partialTick);
        }
        if (field_1755 != null) {
            field_1755.method_25394(graphics, 0, 0, partialTick);
        }
    }

    /**
     * Host-side: a line shown in the chat or the action bar, printed to standard output and kept. The action bar
     * holds one line, so the same text sent again (each tick, say) changes nothing shown and is not printed again.
     */
    public void showMessage(class_2561 message, boolean actionBar) {
        String line = (actionBar ? "[action bar] " : "[chat] ") + message.getString();
        if (actionBar && line.equals(actionBarLine)) return;
        if (actionBar) actionBarLine = line;
        chatLines.add(line);
        System.out.println(line);
    }

    /** Host-side: the lines shown so far, and whether stop() has not been called. */
    public List<String> chatLines() { return List.copyOf(chatLines); }

    public boolean isRunning() { return running; }

    /** Runs the task at the start of the next client tick, on the client thread. */
    @Override
    public void execute(Runnable task) {
        // The task is always queued here, while Minecraft runs it at once when called on the
        // client thread outside a running task.
        tasks.add(task);
    }

    /** stop */
    public void method_1592() { running = false; }

    /**
     * The title is fixed here, while Minecraft builds it from the version, the mod status and the
     * current game.
     */
    public void updateTitle() { window.method_24286("Minecraft 1.20.1"); }

    /** getConnection: null until the client joins a level. */
    public class_634 method_1562() { return connection; }

    /** getMainRenderTarget */
    public class_276 method_1522() { return mainRenderTarget; }

    /** getTextureManager */
    public class_1060 method_1531() { return textureManager; }

    /** getResourceManager: the client's assets. */
    public class_5912 method_1478() { return resources; }

    /** getFrameTime: the partial tick of the frame being drawn. */
    public float method_1488() { return frameTime; }

    /** getSoundManager */
    public class_1144 method_1483() { return soundManager; }

    /** getMusicManager */
    public class_1142 method_1538() { return musicManager; }

    /** getSkinManager */
    public class_1071 method_1582() { return skinManager; }

    /** getBlockRenderer */
    public class_776 method_1541() { return blockRenderer; }

    /** renderBuffers */
    public class_4599 method_22940() { return renderBuffers; }

    /** getBlockEntityRenderDispatcher */
    public class_824 method_31975() { return blockEntityRenderDispatcher; }

    /** getEntityRenderDispatcher */
    public class_898 method_1561() { return entityRenderDispatcher; }

    /** getWindow */
    public class_1041 method_22683() { return window; }

    /** getVanillaPackResources */
    public class_3268 method_45573() { return vanillaPack; }
}
