/*
 * Bridges the client's NeoForge events to EclipseClientHooks without holding state of its own.
 * register must run with both buses before the mod bus fires key-mapping registration. The mod bus
 * then adds the category and each mapping, while game-bus listeners forward every post-tick,
 * login, logout and client-command registration. Command feedback is adapted per source, so hook
 * code reports results without touching CommandSourceStack.
 */
package com.solnolix.platform;

import com.solnolix.client.ClientCommandFeedback;
import com.solnolix.client.EclipseClientHooks;
import com.solnolix.client.EclipseKeys;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

/**
 * Client-bus wiring for {@link EclipseClientHooks}: registers keybinds, subscribes the client
 * tick + level join/leave, stamps the feedback sink on each client command. Lives in
 * {@code platform} so the concrete NeoForge types never leak past the wiring entry.
 */
public final class EclipseClientHooksNeoForge {

    private EclipseClientHooksNeoForge() {}

    public static void register(IEventBus modBus, IEventBus gameBus) {
        modBus.addListener(EclipseClientHooksNeoForge::onRegisterKeys);
        // The client instance is fetched fresh each tick; nothing from the event itself is passed
        // on.
        gameBus.addListener((ClientTickEvent.Post e) -> EclipseClientHooks.clientTick(Minecraft.getInstance()));
        gameBus.addListener((ClientPlayerNetworkEvent.LoggingIn e) -> EclipseClientHooks.joinedWorld(e.getPlayer()));
        gameBus.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> EclipseClientHooks.leftWorld());
        gameBus.addListener((RegisterClientCommandsEvent e) ->
                EclipseClientHooks.registerClientCommands(
                        tree -> e.getDispatcher().register(tree),
                        EclipseClientHooksNeoForge::feedback));
    }

    private static void onRegisterKeys(RegisterKeyMappingsEvent event) {
        event.registerCategory(EclipseKeys.CATEGORY);
        for (KeyMapping mapping : EclipseClientHooks.keyMappings()) {
            event.register(mapping);
        }
    }

    private static ClientCommandFeedback feedback(CommandSourceStack source) {
        // Each call builds a sink bound to one source: failures go through sendFailure, everything
        // else through sendSuccess with logging off, so success messages are not echoed to
        // operators.
        return (message, failure) -> {
            if (failure) {
                source.sendFailure(message);
            } else {
                source.sendSuccess(() -> message, false);
            }
        };
    }
}
