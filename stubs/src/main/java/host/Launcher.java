// Stands in for Fabric Loader and the game's startup: loads the mod, starts a server with one player and its client, and drives them.
package host;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.mojang.authlib.GameProfile;
import dev.architectury.event.EventResult;
import dev.architectury.event.events.client.ClientLifecycleEvent;
import dev.architectury.event.events.common.BlockEvent;
import dev.architectury.event.events.common.InteractionEvent;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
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
 * Tests drive the same host: {@link #tick}, {@link #run}, the host actions ({@link #use}, {@link #useOn}, {@link #closeScreen},
 * {@link #move}, {@link #place}, {@link #breakBlock}, {@link #look}, {@link #attack}, {@link #select}, {@link #drop}, {@link #take},
 * {@link #craft}, {@link #leave}, {@link #join}, {@link #openConfigScreen}), and read {@link #sent} (every line shown to the player) and the game state.
 */
public final class Launcher {
    private static JsonObject mod;
    private final MinecraftServer server;
    private final class_310 client;
    private final GameProfile profile;
    private final UUID playerId;
    private class_2487 savedPlayer;               // the player's data while they are away ("leave")
    private class_5321<class_1937> savedLevel;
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
        profile = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8)), "Player");
        playerId = profile.getId();
        class_3222 player = new class_3222(server, overworld, profile);
        class_2338 spawn = overworld.method_43126();
        player.method_5808(spawn.method_10263() + 0.5, spawn.method_10264(), spawn.method_10260() + 0.5, 0.0F, 0.0F);
        connect(player);
    }

    // The player's connection opens, the in-process client shows their level, and they join the server.
    private void connect(class_3222 player) {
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
        // A kind the file does not list gives a null array and throws here, where Fabric Loader
        // gives no entrypoints; each entry must be a plain class name, not an object or a
        // Class::member reference.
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

    /** The player as the server has it now; null while they are away. */
    public class_3222 player() { return server.method_3760().method_14602(playerId); }

    /** Every line shown to the player so far, as "[chat] text" or "[action bar] text". */
    public List<String> sent() { return client.chatLines(); }

    /** One game tick: the server, then what it sent reaches the client, the client ticks and moves its player. */
    public void tick() {
        server.tickServer();
        boolean connected = player() != null;
        if (connected) syncClient(player());
        client.tick();
        if (connected) report();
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
        // Only the result is kept: the stack the item's use returns does not replace the held one,
        // as it does in the game.
        class_1269 result = player.method_5998(class_1268.field_5808).method_7909().method_7836(player.method_37908(), player, class_1268.field_5808).result();
        pump();
        return result;
    }

    /**
     * Host action "useOn x y z": the player right-clicks that block's top face; Architectury's RIGHT_CLICK_BLOCK fires and,
     * unless it interrupts (true: SUCCESS, false: FAIL, else PASS), the block's own use runs (a door opens, a chest opens its menu).
     */
    public class_1269 useOn(class_2338 pos) {
        class_3222 player = player();
        EventResult event = InteractionEvent.RIGHT_CLICK_BLOCK.invoker().click(player, class_1268.field_5808, pos, class_2350.field_11036);
        class_2680 state = player.method_37908().method_8320(pos);
        // A block use that passes ends here; the game would go on to the held item's own use on
        // that face.
        class_1269 result = !event.interruptsFurtherEvaluation()
                ? state.method_26204().method_9534(state, player.method_37908(), pos, player, class_1268.field_5808, new class_3965(class_243.method_24953(pos), class_2350.field_11036, pos, false))
                : event.value() == null ? class_1269.field_5811 : event.value() ? class_1269.field_5812 : class_1269.field_5814;
        pump();
        return result;
    }

    /** Host action "close": Escape on the client's open screen; closing a menu's screen tells the server, which closes the menu. */
    public void closeScreen() {
        class_437 open = client.field_1755;
        client.pressEscape();
        if (open instanceof class_465<?> && client.field_1755 != open) player().closeContainer();
        pump();
    }

    /** Host action "place x y z block": the player places that block where it can be replaced; Architectury's PLACE fires, and a cancel puts the old block back. */
    public boolean place(class_2338 pos, class_2248 block) {
        class_3222 player = player();
        class_3218 level = player.method_51469();
        class_2680 old = level.method_8320(pos), state = block.method_9564();
        // Only replaceability is checked: unlike the game, a block that cannot stand here (one
        // with no support) is still placed.
        boolean placed = old.method_45474() && level.method_8501(pos, state);
        if (placed && BlockEvent.PLACE.invoker().placeBlock(level, pos, state, player).isFalse()) {
            level.method_8501(pos, old);
            placed = false;
        }
        pump();
        return placed;
    }

    /** Host action "break x y z": the player breaks that block unless it is unbreakable or Architectury's BREAK cancels it. */
    public boolean breakBlock(class_2338 pos) {
        class_3222 player = player();
        class_3218 level = player.method_51469();
        class_2680 state = level.method_8320(pos);
        boolean broken = !state.method_26215() && state.method_26214(level, pos) >= 0.0F
                && !BlockEvent.BREAK.invoker().breakBlock(level, pos, state, player, null).isFalse() && level.method_22352(pos, false);
        pump();
        return broken;
    }

    /** Host action "look yaw pitch": the player turns (the client turns and reports it). */
    public void look(float yaw, float pitch) {
        client.field_1724.method_36456(yaw);
        client.field_1724.method_36457(Math.max(-90.0F, Math.min(90.0F, pitch)));
        report();
        pump();
    }

    /** Host action "attack": the player strikes the nearest living entity their look meets within reach (3 blocks, short of a block in the way). */
    public boolean attack() {
        class_3222 player = player();
        class_243 eye = player.method_33571();
        class_243 end = player.method_37908().method_17742(new class_3959(eye, eye.method_1019(player.method_5720().method_1021(3.0)),
                class_3959.class_3960.field_17559, class_3959.class_242.field_1348, player)).method_17784();
        class_1309 target = null;
        double nearest = Double.MAX_VALUE;
        for (class_1309 living : player.method_37908().method_8390(class_1309.class, new class_238(eye, end).method_1014(1.0), e -> e != player && e.method_5805())) {
            class_238 box = living.method_5829();
            class_3965 hit = class_259.method_1081(box.field_1323, box.field_1322, box.field_1321, box.field_1320, box.field_1325, box.field_1324)
                    .method_1092(eye, end, new class_2338(0, 0, 0));
            if (hit != null && hit.method_17784().method_1025(eye) < nearest) {
                nearest = hit.method_17784().method_1025(eye);
                target = living;
            }
        }
        boolean hit = target != null && player.attack(target);
        pump();
        return hit;
    }

    /** Host action "select slot": the selected hotbar slot (0 to 8). */
    public void select(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("hotbar slot " + slot + " is not 0 to 8");
        player().method_31548().field_7545 = slot;
    }

    /** Host action "drop": the Q key, one item of the held stack thrown in front of the player. */
    public class_1542 drop() {
        class_3222 player = player();
        class_1799 held = player.method_6047();
        class_1542 dropped = held.method_7960() ? null : player.method_7328(held.method_7971(1), true);
        pump();
        return dropped;
    }

    /** Host action "take slot": the stack in that slot of the open menu moves into the player's inventory, what does not fit staying. */
    public class_1799 take(int slot) {
        class_3222 player = player();
        class_1735 from = player.field_7512.field_7761.get(slot);
        class_1799 stack = from.field_7871.method_5438(from.slot);
        class_1799 moved = stack.method_7972();
        player.method_31548().method_7394(stack); // shrinks the stack by what went in
        from.field_7871.method_5447(from.slot, stack.method_7960() ? class_1799.field_8037 : stack);
        moved.method_7934(stack.method_7947());
        pump();
        return moved;
    }

    /**
     * Host action "craft item": with a crafting table or furnace menu open, the player takes that item as its result
     * (recipes are left out) and Architectury's CRAFT_ITEM (with the crafting grid) or SMELT_ITEM fires.
     */
    public class_1799 craft(class_1792 item) {
        class_3222 player = player();
        class_1703 menu = player.field_7512;
        if (!(menu instanceof class_1714) && !(menu instanceof class_1720)) throw new IllegalStateException("no crafting table or furnace menu is open");
        class_1799 result = new class_1799(item);
        if (menu instanceof class_1714) PlayerEvent.CRAFT_ITEM.invoker().craft(player, result, menu.field_7761.get(1).field_7871);
        else PlayerEvent.SMELT_ITEM.invoker().smelt(player, result);
        class_1799 taken = result.method_7972();
        if (!player.method_31548().method_7394(taken)) player.method_7328(taken, false); // what does not fit falls at the player's feet
        pump();
        return result;
    }

    /** Host action "leave": the player disconnects (Architectury's PLAYER_QUIT fires); their data is kept for "join" and the client goes back to the title screen. */
    public void leave() {
        class_3222 player = player();
        savedPlayer = player.save(new class_2487());
        savedLevel = player.method_51469().method_27983();
        server.method_3760().remove(player);
        NetworkManager.disconnectClient();
        shownLevel = null;
        client.joinLevel(null, null);
    }

    /** Host action "join": the player joins again with the data kept when they left, in their level, or the overworld where that level is gone (as the game does). */
    public void join() {
        if (player() != null) throw new IllegalStateException("the player is already here");
        class_3218 level = server.method_3847(savedLevel);
        class_3222 player = new class_3222(server, level != null ? level : server.method_30002(), profile);
        player.load(savedPlayer);
        connect(player);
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
        if (player() != null) server.method_3760().remove(player());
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
        else if (packet instanceof class_3944 open) client.method_1507(new class_465<>(open.menu(), open.title()));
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

    private static class_2338 pos(String[] words) {
        return new class_2338(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
    }

    // A block or item by its id, "minecraft:" when no namespace is given.
    private static <T> T entry(class_2370<T> registry, String id) {
        T entry = registry.method_10223(class_2960.method_12829(id));
        if (entry == null) throw new IllegalArgumentException("unknown id " + id);
        return entry;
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
        System.out.println("[host] " + host.player() + " in " + host.player().method_37908().method_27983().method_29177() + "; type commands, use, useOn x y z, close, config,"
                + " move dx dy dz, look yaw pitch, place x y z block, break x y z, attack, select slot, drop, take slot, craft item, leave, join, wait ticks, stop");
        int waiting = 0;
        for (long next = System.nanoTime(); ; next += 50_000_000L) {
            for (String line; waiting == 0 && (line = lines.poll()) != null; ) {
                String[] words = line.strip().split("\\s+");
                if (words[0].equals("stop")) { host.stop(); return; }
                try {
                    if (host.player() == null && !List.of("", "wait", "join", "config", "close").contains(words[0])) throw new IllegalStateException("the player has left; type join");
                    switch (words[0]) {
                        case "" -> { }
                        case "wait" -> waiting = Integer.parseInt(words[1]);
                        case "join" -> host.join();
                        case "use" -> System.out.println("[host] use: " + host.use());
                        case "useOn" -> System.out.println("[host] useOn: " + host.useOn(pos(words)));
                        case "close" -> host.closeScreen();
                        case "move" -> host.move(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]));
                        case "look" -> host.look(Float.parseFloat(words[1]), Float.parseFloat(words[2]));
                        case "place" -> System.out.println("[host] place: " + (host.place(pos(words), entry(class_7923.field_41175, words[4])) ? "placed" : "not placed"));
                        case "break" -> System.out.println("[host] break: " + (host.breakBlock(pos(words)) ? "broken" : "not broken"));
                        case "attack" -> System.out.println("[host] attack: " + (host.attack() ? "hit" : "no hit"));
                        case "select" -> host.select(Integer.parseInt(words[1]));
                        case "drop" -> System.out.println("[host] drop: " + (host.drop() != null ? "dropped" : "nothing held"));
                        case "take" -> System.out.println("[host] take: " + host.take(Integer.parseInt(words[1])));
                        case "craft" -> System.out.println("[host] craft: " + host.craft(entry(class_7923.field_41178, words[1])));
                        case "leave" -> host.leave();
                        case "config" -> host.openConfigScreen();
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
