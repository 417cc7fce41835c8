// Stand-in for NeoForge's client reload listener event: listeners go to the client, which runs them on each resource reload.
package net.neoforged.neoforge.client.event;

import java.util.function.BiConsumer;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.Event;

public class AddClientReloadListenersEvent extends Event {
    private final BiConsumer<Identifier, PreparableReloadListener> sink;

    public AddClientReloadListenersEvent(BiConsumer<Identifier, PreparableReloadListener> sink) {
        this.sink = sink;
    }

    public void addListener(Identifier id, PreparableReloadListener listener) {
        sink.accept(id, listener);
    }
}
