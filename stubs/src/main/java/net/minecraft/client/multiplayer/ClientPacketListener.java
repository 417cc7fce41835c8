// Stand-in for Minecraft's client side of the connection: which payload channels the server takes, and sending to it.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ClientPacketListener {
    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return NetworkRegistry.hasChannel(type, false);
    }

    /** Hands the payload (through its codec) to the server's handler, as sent by this client's player. */
    public void send(CustomPacketPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        ServerPlayer sender = mc.player == null || mc.getSingleplayerServer() == null ? null
                : mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
        if (sender == null) throw new IllegalStateException("No player on the server to send " + payload.type().id() + " as");
        NetworkRegistry.deliver(payload, false, sender);
    }
}
