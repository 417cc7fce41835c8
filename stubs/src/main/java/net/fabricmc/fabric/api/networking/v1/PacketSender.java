// Stand-in for Fabric API's packet sender handed to connection listeners.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

@FunctionalInterface
public interface PacketSender {
    void sendPacket(CustomPacketPayload payload);
}
