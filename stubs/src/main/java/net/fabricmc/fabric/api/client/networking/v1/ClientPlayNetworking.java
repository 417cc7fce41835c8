// Stand-in for Fabric API's client play networking: clientbound receivers, and sending to the integrated server as the local player.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.impl.networking.PayloadChannel;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ClientPlayNetworking {
    private ClientPlayNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                 PlayPayloadHandler<T> handler) {
        return PayloadChannel.CLIENTBOUND.registerReceiver(type, (payload, addressee) -> {
            // Before the launcher has made the client there is nobody to hear it.
            if (Minecraft.getInstance() != null) handler.receive(payload, new Context(Minecraft.getInstance().player));
        });
    }

    /** For the launcher: whether the client takes this clientbound type (what the player's connection reports to the server). */
    public static boolean hasGlobalReceiver(CustomPacketPayload.Type<?> type) {
        return PayloadChannel.CLIENTBOUND.hasReceiver(type);
    }

    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return Minecraft.getInstance() != null && Minecraft.getInstance().getConnection() != null
                && PayloadChannel.SERVERBOUND.hasReceiver(type);
    }

    public static void send(CustomPacketPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        MinecraftServer server = mc == null ? null : mc.getSingleplayerServer();
        // Only the integrated server in this process can be reached, whereas Fabric API sends over
        // the connection to any server.
        ServerPlayer sender = server == null || mc.player == null ? null : server.getPlayerList().getPlayer(mc.player.getUUID());
        if (sender == null) throw new IllegalStateException("No server player to send " + payload.type().id() + " as");
        // The stand-in's server ticks on the client's thread: from there the payload is handled at once, from any
        // other thread (her voice) at the start of the server's next tick.
        PayloadChannel.SERVERBOUND.send(payload, sender, task -> {
            if (mc.isSameThread()) task.run();
            else server.execute(task);
        });
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(LocalPlayer player) {
    }
}
