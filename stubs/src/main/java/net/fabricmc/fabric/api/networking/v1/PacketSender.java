// Stand-in for Fabric API's packet sender handed to connection listeners.
package net.fabricmc.fabric.api.networking.v1;

/**
 * Has no methods, unlike Fabric API's sender, which can send packets.
 */
public interface PacketSender {
}
