// Stand-in for Architectury API's NetworkManager: hands packets between the stand-in server and the one in-process client.
package dev.architectury.networking;

import io.netty.buffer.Unpooled;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.class_1657;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

// Each send delivers a copy of the written bytes to the other side's receiver at once.
public final class NetworkManager {
    private static final Map<Side, Map<class_2960, NetworkReceiver>> RECEIVERS = new EnumMap<>(Side.class);
    private static Supplier<class_3222> clientServerPlayer;
    private static Supplier<? extends class_1657> clientLocalPlayer;

    private NetworkManager() {
    }

    public enum Side { S2C, C2S }

    public static Side s2c() { return Side.S2C; }

    public static Side c2s() { return Side.C2S; }

    @FunctionalInterface
    public interface NetworkReceiver {
        void receive(class_2540 buf, PacketContext context);
    }

    public interface PacketContext {
        class_1657 getPlayer();

        // Runs the task on the game thread: the one thread the host runs is that thread, so at once.
        void queue(Runnable task);
    }

    public static void registerReceiver(Side side, class_2960 id, NetworkReceiver receiver) {
        RECEIVERS.computeIfAbsent(side, s -> new HashMap<>()).put(id, receiver);
    }

    /**
     * Host-side: connects the in-process client, as the server player it plays (looked up on each
     * packet, so a respawned player instance is followed) and its local player.
     */
    public static void connectClient(Supplier<class_3222> serverPlayer, Supplier<? extends class_1657> localPlayer) {
        clientServerPlayer = serverPlayer;
        clientLocalPlayer = localPlayer;
    }

    // Host-side: the client left; packets to it are dropped from now on.
    public static void disconnectClient() {
        clientServerPlayer = null;
        clientLocalPlayer = null;
    }

    public static boolean isClientConnected() { return clientServerPlayer != null; }

    public static void sendToPlayer(class_3222 player, class_2960 id, class_2540 buf) {
        if (!isClientConnected()) return;
        class_3222 connected = clientServerPlayer.get();
        // Only the one in-process client exists; packets for any other player have no one to read them.
        if (connected == null || !connected.method_5667().equals(player.method_5667())) return;
        deliver(Side.S2C, id, buf, clientLocalPlayer.get());
    }

    public static void sendToServer(class_2960 id, class_2540 buf) {
        if (isClientConnected()) deliver(Side.C2S, id, buf, clientServerPlayer.get());
    }

    public static boolean canServerReceive(class_2960 id) {
        return isClientConnected() && RECEIVERS.getOrDefault(Side.C2S, Map.of()).containsKey(id);
    }

    private static void deliver(Side side, class_2960 id, class_2540 buf, class_1657 player) {
        NetworkReceiver receiver = RECEIVERS.getOrDefault(side, Map.of()).get(id);
        if (receiver == null) return; // the other side has no receiver for this channel: dropped
        class_2540 copy = new class_2540(Unpooled.copiedBuffer(buf.buffer()));
        receiver.receive(copy, new PacketContext() {
            @Override public class_1657 getPlayer() { return player; }
            @Override public void queue(Runnable task) { task.run(); }
        });
    }
}
