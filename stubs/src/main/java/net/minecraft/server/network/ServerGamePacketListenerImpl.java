// Stand-in for Minecraft's server side of a player's connection: which payload channels the client accepts.
package net.minecraft.server.network;

import java.util.function.Predicate;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public class ServerGamePacketListenerImpl {
    private final Predicate<CustomPacketPayload.Type<?>> channels;

    public ServerGamePacketListenerImpl(Predicate<CustomPacketPayload.Type<?>> channels) {
        this.channels = channels;
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return channels.test(type);
    }
}
