// Stand-in for Architectury API's ClientLifecycleEvent: the client stopping.
package dev.architectury.event.events.client;

import dev.architectury.event.Event;
import net.minecraft.class_310;

public final class ClientLifecycleEvent {
    public static final Event<ClientState> CLIENT_STOPPING = new Event<>(ClientState.class);

    public interface ClientState { void stateChanged(class_310 instance); }
}
