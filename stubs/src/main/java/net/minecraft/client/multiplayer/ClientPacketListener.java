// Stand-in for Minecraft's client side of the connection: which payload channels the server takes, and sending to it.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ClientPacketListener {
    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return NetworkRegistry.hasChannel(type, false);
    }

    /** Hands the payload (through its codec) to the server's handler, as sent by this client's player. */
    public void send(CustomPacketPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        MinecraftServer server = mc.getSingleplayerServer();
        ServerPlayer sender = mc.player == null || server == null ? null : server.getPlayerList().getPlayer(mc.player.getUUID());
        if (sender == null) throw new IllegalStateException("No player on the server to send " + payload.type().id() + " as");
        // The stand-in's server ticks on the client's thread: from there the payload is handled at once, from any
        // other thread (her voice) at the start of the server's next tick.
        NetworkRegistry.deliver(payload, false, sender, task -> {
            if (mc.isSameThread()) task.run();
            else server.execute(task);
        });
    }
}
