// Stand-in for Fabric API's networking internals: one direction's payload codecs and receivers; a payload crosses as bytes (netty Unpooled) and is decoded for the receiver on the receiving side's thread.
package net.fabricmc.fabric.impl.networking;

import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class PayloadChannel {
    public static final PayloadChannel CLIENTBOUND = new PayloadChannel("clientbound");
    public static final PayloadChannel SERVERBOUND = new PayloadChannel("serverbound");

    private final String name;
    private final Map<Identifier, StreamCodec<? super RegistryFriendlyByteBuf, ?>> codecs = new HashMap<>();
    private final Map<Identifier, BiConsumer<CustomPacketPayload, ServerPlayer>> receivers = new HashMap<>();

    private PayloadChannel(String name) {
        this.name = name;
    }

    public <T extends CustomPacketPayload> void registerCodec(CustomPacketPayload.Type<T> type,
                                                              StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        if (codecs.putIfAbsent(type.id(), codec) != null) {
            throw new IllegalArgumentException("Payload type " + type.id() + " is already registered " + name);
        }
    }

    /** The player is the sender of a serverbound payload and the addressee of a clientbound one; false when a receiver is already there. */
    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> boolean registerReceiver(CustomPacketPayload.Type<T> type, BiConsumer<T, ServerPlayer> receiver) {
        if (!codecs.containsKey(type.id())) {
            throw new IllegalArgumentException("Cannot register a " + name + " receiver for " + type.id()
                    + ": no payload type is registered under that id");
        }
        return receivers.putIfAbsent(type.id(), (BiConsumer<CustomPacketPayload, ServerPlayer>) receiver) == null;
    }

    public boolean hasReceiver(CustomPacketPayload.Type<?> type) {
        return receivers.containsKey(type.id());
    }

    /** Encodes the payload, decodes it again and hands the copy to the receiver on the receiving side's thread; a payload nobody receives is dropped. */
    public void send(CustomPacketPayload payload, ServerPlayer player, Executor receivingThread) {
        Identifier id = payload.type().id();
        StreamCodec<? super RegistryFriendlyByteBuf, ?> codec = codecs.get(id);
        if (codec == null) throw new IllegalArgumentException("Payload type " + id + " is not registered " + name);
        BiConsumer<CustomPacketPayload, ServerPlayer> receiver = receivers.get(id);
        if (receiver == null) return;
        CustomPacketPayload copy = roundTrip(codec, payload);
        receivingThread.execute(() -> receiver.accept(copy, player));
    }

    @SuppressWarnings("unchecked")
    private static <T> CustomPacketPayload roundTrip(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, CustomPacketPayload payload) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, (T) payload);
        return (CustomPacketPayload) codec.decode(buf);
    }
}
