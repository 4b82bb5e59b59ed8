// Stand-in for Architectury API's TickEvent: the server tick events Dreamshift listens to.
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import net.minecraft.server.MinecraftServer;

public final class TickEvent {
    public static final Event<Server> SERVER_POST = new Event<>(Server.class);

    public interface Server {
        void tick(MinecraftServer server);
    }
}
