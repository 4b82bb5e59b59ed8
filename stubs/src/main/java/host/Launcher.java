// Stands in for Fabric Loader and the game's startup: loads the mod, starts a server with one player and its client, and drives them.
package host;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.mojang.authlib.GameProfile;
import dev.architectury.event.EventResult;
import dev.architectury.event.events.client.ClientLifecycleEvent;
import dev.architectury.event.events.common.InteractionEvent;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.networking.NetworkManager;
import dev.architectury.platform.Platform;
import dev.architectury.registry.ReloadListenerRegistry;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.minecraft.*;
import net.minecraft.server.MinecraftServer;

/**
 * The host: {@link #start} loads the mod (once per JVM, as a game process does), starts a server in the game folder
 * with one player and the in-process client, and {@link #main} then ticks 20 times a second and runs standard input.
 * Tests drive the same host: {@link #tick}, {@link #run}, the host actions {@link #use}, {@link #useOn}, {@link #closeScreen},
 * {@link #move}, and read {@link #sent} (every line shown to the player) and the game state.
 */
public final class Launcher {
    private static JsonObject mod;
    private final MinecraftServer server;
    private final class_310 client;
    private final UUID playerId;
    private class_3222 messagesOf; // the player instance whose sent messages were last forwarded
    private int forwarded;
    private class_1937 shownLevel; // the server level the client's level shows
    private class_243 reported;    // where the client last reported the player

    private Launcher(Path gameFolder) {
        Platform.setGameFolder(gameFolder);
        if (mod == null) loadMod();
        server = new MinecraftServer(gameFolder, 0L);
        LifecycleEvent.SERVER_STARTING.invoker().stateChanged(server);
        // Terrain generation is left out, so the host lays the ground the player spawns on.
        class_3218 overworld = server.method_30002();
        for (int x = -8; x < 8; x++) for (int z = -8; z < 8; z++) overworld.method_8501(new class_2338(x, 63, z), class_2246.field_10360.method_9564());
        LifecycleEvent.SERVER_STARTED.invoker().stateChanged(server);
        client = class_310.method_1551();
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8)), "Player");
        playerId = profile.getId();
        class_3222 player = new class_3222(server, overworld, profile);
        class_2338 spawn = overworld.method_43126();
        player.method_5808(spawn.method_10263() + 0.5, spawn.method_10264(), spawn.method_10260() + 0.5, 0.0F, 0.0F);
        new class_3244(player).setClientReceiver(this::receive);
        syncClient(player);
        NetworkManager.connectClient(this::player, () -> client.field_1724);
        server.method_3760().placeNewPlayer(player);
        pump();
    }

    /** Starts the host in that game folder (the mod's entrypoints run on the first start of the JVM only). */
    public static Launcher start(Path gameFolder) { return new Launcher(gameFolder.toAbsolutePath()); }

    // What Fabric Loader does: reads fabric.mod.json, registers the mod, runs its main, then client entrypoints.
    private static void loadMod() {
        try (Reader in = new InputStreamReader(Launcher.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            mod = JsonParser.parseReader(in).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String id = mod.get("id").getAsString();
        Platform.addMod(id, mod.get("version").getAsString());
        try (Reader in = new InputStreamReader(Launcher.class.getResourceAsStream("/assets/" + id + "/lang/en_us.json"), StandardCharsets.UTF_8)) {
            class_2477.setTranslations(new Gson().fromJson(in, new TypeToken<Map<String, String>>() {}.getType()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        class_1802.bootstrap();
        for (Object main : entrypoints("main")) ((ModInitializer) main).onInitialize();
        new class_310(new class_542());
        for (Object entry : entrypoints("client")) ((ClientModInitializer) entry).onInitializeClient();
        class_6861 assets = new class_6861(class_3264.field_14188, List.of());
        for (class_3302 listener : ReloadListenerRegistry.listeners(class_3264.field_14188)) listener.reload(assets);
    }

    private static List<Object> entrypoints(String kind) {
        return mod.getAsJsonObject("entrypoints").getAsJsonArray(kind).asList().stream().<Object>map(name -> {
            try {
                return Class.forName(name.getAsString()).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create entrypoint " + name, e);
            }
        }).toList();
    }

    public MinecraftServer server() { return server; }

    public class_310 client() { return client; }

    /** The player as the server has it now. */
    public class_3222 player() { return server.method_3760().method_14602(playerId); }

    /** Every line shown to the player so far, as "[chat] text" or "[action bar] text". */
    public List<String> sent() { return client.chatLines(); }

    /** One game tick: the server, then what it sent reaches the client, the client ticks and moves its player. */
    public void tick() {
        server.tickServer();
        syncClient(player());
        client.tick();
        report();
        pump();
    }

    public void tick(int ticks) { for (int i = 0; i < ticks; i++) tick(); }

    /** Runs a command (the '/' optional) as the player with the op level a single-player host gives; returns the lines shown. */
    public List<String> run(String command) { return run(command, 4); }

    public List<String> run(String command, int permissionLevel) {
        int before = sent().size();
        server.method_3734().method_44252(class_2168.forPlayer(player(), permissionLevel), command);
        pump();
        return sent().subList(before, sent().size());
    }

    /** Host action "use": the player uses the item in the main hand (right click in the air). */
    public class_1269 use() {
        class_3222 player = player();
        class_1269 result = player.method_5998(class_1268.field_5808).method_7909().method_7836(player.method_37908(), player, class_1268.field_5808).result();
        pump();
        return result;
    }

    /** Host action "useOn x y z": the player right-clicks that block's top face; Architectury's RIGHT_CLICK_BLOCK fires and, unless it interrupts, the block's own use runs (a door opens). */
    public EventResult useOn(class_2338 pos) {
        class_3222 player = player();
        EventResult result = InteractionEvent.RIGHT_CLICK_BLOCK.invoker().click(player, class_1268.field_5808, pos, class_2350.field_11036);
        class_2680 state = player.method_37908().method_8320(pos);
        if (!result.interruptsFurtherEvaluation())
            state.method_26204().method_9534(state, player.method_37908(), pos, player, class_1268.field_5808, new class_3965(class_243.method_24953(pos), class_2350.field_11036, pos, false));
        pump();
        return result;
    }

    /** Host action "close": Escape on the client's open screen. */
    public void closeScreen() {
        client.pressEscape();
        pump();
    }

    /** Host action "config": Mod Menu's config button, the screen of the mod's `modmenu` entrypoint opened over the current one. */
    public void openConfigScreen() {
        for (Object entry : entrypoints("modmenu")) client.method_1507(((com.terraformersmc.modmenu.api.ModMenuApi) entry).getModConfigScreenFactory().create(client.field_1755));
        pump();
    }

    /** Host action "move dx dy dz": the player walks by that much (floors and ceilings stop it) and the client reports the move. */
    public void move(double dx, double dy, double dz) {
        client.field_1724.method_5784(class_1313.field_6308, new class_243(dx, dy, dz));
        report();
        pump();
    }

    /** Stops the server as the game does: server stopping fires, the player leaves, the levels are saved. */
    public void stop() {
        LifecycleEvent.SERVER_STOPPING.invoker().stateChanged(server);
        server.method_3760().remove(player());
        server.stop();
        NetworkManager.disconnectClient();
        ClientLifecycleEvent.CLIENT_STOPPING.invoker().stateChanged(client);
    }

    // The server's messages to the player reach the client as system chat packets do.
    private void pump() {
        class_3222 player = player();
        if (player == null) return;
        if (player != messagesOf) { messagesOf = player; forwarded = 0; }
        List<class_1657.SentMessage> messages = player.sentMessages();
        while (forwarded < messages.size()) {
            class_1657.SentMessage message = messages.get(forwarded++);
            client.showMessage(message.text(), message.actionBar());
        }
    }

    // The vanilla packets the player's connection carries, applied on the client.
    private void receive(class_2596 packet) {
        // On a dimension change the game's respawn packet comes first: the client shows the new level before the rest.
        class_3222 player = player();
        if (player != null && player.method_37908() != shownLevel) syncClient(player);
        if (packet instanceof class_7439 chat) client.showMessage(chat.content(), chat.overlay());
        else if (packet instanceof class_2761 time) client.method_1562().handleSetTime(time);
        else if (packet instanceof class_2668 event) client.method_1562().handleGameEvent(event);
    }

    // After a server tick: a new level (join, dimension change) gives the client a new level and local player; a
    // server-side move (teleport) or pushed motion (hurtMarked) reaches the local player.
    private void syncClient(class_3222 player) {
        class_746 local = client.field_1724;
        if (player.method_37908() != shownLevel || local == null) {
            shownLevel = player.method_37908();
            local = new class_746(new class_638(shownLevel), player.method_7334());
            local.method_5808(player.method_23317(), player.method_23318(), player.method_23321(), player.method_36454(), player.method_36455());
            client.joinLevel(local.field_17892, local);
            reported = player.method_19538();
        } else if (!player.method_19538().equals(reported)) {
            local.method_5808(player.method_23317(), player.method_23318(), player.method_23321(), player.method_36454(), player.method_36455());
            local.method_18799(class_243.field_1353);
            reported = player.method_19538();
        }
        if (player.field_6037) {
            local.method_18799(player.method_18798());
            player.field_6037 = false;
        }
    }

    // The client reports where its player went; the server moves its player there (landing, falls) and
    // corrects the client when blocks stopped it short.
    private void report() {
        class_3222 player = player();
        class_746 local = client.field_1724;
        class_243 delta = local.method_19538().method_1020(player.method_19538());
        if (delta.method_1027() > 0.0) player.method_5784(class_1313.field_6308, delta);
        // Move packets carry the client's on-ground flag: a landing the client saw lands the server player (fall damage).
        if (local.method_24828() && !player.method_24828()) player.method_5784(class_1313.field_6308, new class_243(0.0, -1.0E-6, 0.0));
        player.method_36456(local.method_36454());
        player.method_36457(local.method_36455());
        player.method_24830(local.method_24828()); // move packets carry onGround
        if (!local.method_19538().equals(player.method_19538())) local.method_33574(player.method_19538());
        reported = player.method_19538();
    }

    /** Reads standard input while ticking 20 times a second; "stop" (or the end of input) ends it. */
    public static void main(String[] args) throws InterruptedException {
        Launcher host = start(Path.of(args.length > 0 ? args[0] : "run"));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException e) {
                e.printStackTrace();
            }
            lines.add("stop");
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        System.out.println("[host] " + host.player() + " in " + host.player().method_37908().method_27983().method_29177() + "; type commands, use, useOn x y z, close, move dx dy dz, config, wait ticks, stop");
        int waiting = 0;
        for (long next = System.nanoTime(); ; next += 50_000_000L) {
            for (String line; waiting == 0 && (line = lines.poll()) != null; ) {
                String[] words = line.strip().split("\\s+");
                if (words[0].equals("stop")) { host.stop(); return; }
                try {
                    switch (words[0]) {
                        case "" -> { }
                        case "use" -> System.out.println("[host] use: " + host.use());
                        case "useOn" -> System.out.println("[host] useOn: " + host.useOn(new class_2338(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]))).value());
                        case "close" -> host.closeScreen();
                        case "move" -> host.move(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]));
                        case "config" -> host.openConfigScreen();
                        case "wait" -> waiting = Integer.parseInt(words[1]);
                        default -> host.run(line);
                    }
                } catch (RuntimeException e) {
                    System.out.println("[host] " + line + ": " + e);
                }
            }
            host.tick();
            host.client.renderFrame(1.0F); // one frame per tick: the world render and HUD events fire
            if (waiting > 0) waiting--;
            Thread.sleep(Math.max(0L, (next + 50_000_000L - System.nanoTime()) / 1_000_000L));
        }
    }
}
