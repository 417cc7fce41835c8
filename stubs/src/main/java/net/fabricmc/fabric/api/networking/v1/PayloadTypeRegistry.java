// Stand-in for Fabric API's payload type registry: the codec of each play payload, by direction.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.impl.networking.PayloadChannel;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry PLAY_S2C = new PayloadTypeRegistry(PayloadChannel.CLIENTBOUND);
    private static final PayloadTypeRegistry PLAY_C2S = new PayloadTypeRegistry(PayloadChannel.SERVERBOUND);

    private final PayloadChannel channel;

    private PayloadTypeRegistry(PayloadChannel channel) {
        this.channel = channel;
    }

    public static PayloadTypeRegistry playS2C() {
        return PLAY_S2C;
    }

    public static PayloadTypeRegistry playC2S() {
        return PLAY_C2S;
    }

    /**
     * Returns nothing, where Fabric API's register returns the type paired with its codec.
     */
    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
                                                         StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        channel.registerCodec(type, codec);
    }
}
