// Stand-in for Minecraft's PlayerList (intermediary class_3324): the players connected to the server.
package net.minecraft;

import dev.architectury.event.events.common.PlayerEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;

public class class_3324 {
    private final MinecraftServer server;
    private final List<class_3222> players = new ArrayList<>();

    public class_3324(MinecraftServer server) { this.server = server; }

    /** getPlayers */
    public List<class_3222> method_14571() { return Collections.unmodifiableList(players); }

    /** getPlayerCount */
    public int method_14574() { return players.size(); }

    /** getPlayer: the connected player with that id, else null. */
    public class_3222 method_14602(UUID id) {
        for (class_3222 player : players) if (player.method_5667().equals(id)) return player;
        return null;
    }

    // host-side (placeNewPlayer): the player gets its connection, joins in its level and Architectury's join event fires.
    public void placeNewPlayer(class_3222 player) {
        if (player.field_13987 == null) new class_3244(player);
        players.add(player);
        server.method_3793().add(player.method_7334());
        player.method_51469().method_8649(player);
        PlayerEvent.PLAYER_JOIN.invoker().join(player);
    }

    // host-side (remove): Architectury's quit event fires and the player leaves its level.
    public void remove(class_3222 player) {
        PlayerEvent.PLAYER_QUIT.invoker().quit(player);
        player.method_51469().removeEntity(player);
        players.remove(player);
    }
}
