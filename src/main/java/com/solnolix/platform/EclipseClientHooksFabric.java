/*
 * Connects the platform-neutral client hooks to Fabric's client events, forwarding key mappings,
 * ticks, world join and leave, and client-command registration to the matching hook.
 */
package com.solnolix.platform;

import com.solnolix.client.ClientCommandFeedback;
import com.solnolix.client.EclipseClientHooks;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.KeyMapping;

/**
 * Fabric wiring for {@link EclipseClientHooks}.
 */
public final class EclipseClientHooksFabric {
    private EclipseClientHooksFabric() {
    }

    public static void register() {
        // Every mapping the hooks supply is handed to Fabric, so the key list is read once, when
        // register runs.
        for (KeyMapping mapping : EclipseClientHooks.keyMappings()) {
            KeyMappingHelper.registerKeyMapping(mapping);
        }
        // Runs after each client tick completes.
        ClientTickEvents.END_CLIENT_TICK.register(EclipseClientHooks::clientTick);
        // On joining a world, the client's current local player is handed to the hooks.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client)
                -> EclipseClientHooks.joinedWorld(client.player));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> EclipseClientHooks.leftWorld());
        // The hooks get a registering function and a feedback factory, so they build commands
        // without touching Fabric's command source type.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess)
                -> EclipseClientHooks.registerClientCommands(dispatcher::register, EclipseClientHooksFabric::feedback));
    }

    // Routes command output to the Fabric client source, failures as errors.
    private static ClientCommandFeedback feedback(FabricClientCommandSource source) {
        return (message, failure) -> {
            if (failure) {
                source.sendError(message);
            } else {
                source.sendFeedback(message);
            }
        };
    }
}
