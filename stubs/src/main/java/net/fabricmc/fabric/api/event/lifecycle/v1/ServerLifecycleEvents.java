// Stand-in for Fabric API's server lifecycle events.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.MinecraftServer;

/**
 * Only the stopped event exists, unlike Fabric API's fuller set of server lifecycle events.
 */
public final class ServerLifecycleEvents {
    public static final Event<ServerStopped> SERVER_STOPPED = EventFactory.createArrayBacked(ServerStopped.class, listeners -> server -> {
        for (ServerStopped listener : listeners) listener.onServerStopped(server);
    });

    private ServerLifecycleEvents() {
    }

    @FunctionalInterface
    public interface ServerStopped {
        void onServerStopped(MinecraftServer server);
    }
}
