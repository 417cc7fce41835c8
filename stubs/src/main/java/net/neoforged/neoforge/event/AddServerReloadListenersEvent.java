// Stand-in for NeoForge's server reload listener event.
package net.neoforged.neoforge.event;

import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.Event;

public class AddServerReloadListenersEvent extends Event {
    private final Map<Identifier, PreparableReloadListener> listeners;

    public AddServerReloadListenersEvent(Map<Identifier, PreparableReloadListener> listeners) {
        this.listeners = listeners;
    }

    public void addListener(Identifier id, PreparableReloadListener listener) {
        listeners.put(id, listener);
    }
}
