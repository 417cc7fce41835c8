// Stand-in for NeoForge's payload sending.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    /**
     * The player argument is ignored here, unlike NeoForge, which sends to that player's
     * connection.
     */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        // Handled on the client's thread, as the game hands a received payload to it.
        NetworkRegistry.deliver(payload, true, null, task -> Minecraft.getInstance().execute(task));
    }
}
