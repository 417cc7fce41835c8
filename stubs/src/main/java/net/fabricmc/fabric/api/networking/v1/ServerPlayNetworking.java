// Stand-in for Fabric API's server play networking: serverbound receivers, and sending to the player's client in this process.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.api.EnvType;
import net.fabricmc.fabric.impl.networking.PayloadChannel;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private ServerPlayNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                 PlayPayloadHandler<T> handler) {
        return PayloadChannel.SERVERBOUND.registerReceiver(type, (payload, player) -> handler.receive(payload, new Context(player)));
    }

    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return player.connection != null && player.connection.hasChannel(type);
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        // A dedicated server has no client in this process to hear it.
        if (FabricLoader.getInstance().getEnvironmentType() == EnvType.SERVER) return;
        // Handled on the client's thread, as the game hands a received payload to it.
        PayloadChannel.CLIENTBOUND.send(payload, player, task -> Minecraft.getInstance().execute(task));
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(ServerPlayer player) {
    }
}
