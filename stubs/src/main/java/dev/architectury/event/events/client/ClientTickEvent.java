// Stand-in for Architectury API's ClientTickEvent: before and after each client tick.
package dev.architectury.event.events.client;

import dev.architectury.event.Event;
import net.minecraft.class_310;

public final class ClientTickEvent {
    public static final Event<Client> CLIENT_PRE = new Event<>(Client.class);
    public static final Event<Client> CLIENT_POST = new Event<>(Client.class);

    public interface Client { void tick(class_310 instance); }
}
