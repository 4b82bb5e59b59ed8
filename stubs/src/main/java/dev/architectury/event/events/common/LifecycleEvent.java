// Stand-in for Architectury API's LifecycleEvent: server starting, started and stopping.
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import net.minecraft.server.MinecraftServer;

public final class LifecycleEvent {
    // SERVER_STARTING has no Dreamshift listener; the host fires it as the platform would.
    public static final Event<ServerState> SERVER_STARTING = new Event<>(ServerState.class);
    public static final Event<ServerState> SERVER_STARTED = new Event<>(ServerState.class);
    public static final Event<ServerState> SERVER_STOPPING = new Event<>(ServerState.class);

    public interface ServerState {
        void stateChanged(MinecraftServer server);
    }
}
