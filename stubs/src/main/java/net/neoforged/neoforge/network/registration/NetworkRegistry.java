// Stand-in for NeoForge's payload registry: payloads go through their codec to bytes and back, then to the handler on the receiving side's thread.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    private static final Map<Identifier, Registration<?>> TO_CLIENT = new LinkedHashMap<>();
    private static final Map<Identifier, Registration<?>> TO_SERVER = new LinkedHashMap<>();

    private record Registration<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler) {
        private void deliver(CustomPacketPayload payload, Player receiver, Executor receivingThread) {
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
            @SuppressWarnings("unchecked")
            T typed = (T) payload;
            codec.encode(buf, typed);
            // Encoding and then decoding sends every payload through its codec as a connection
            // would, so a codec that drops fields shows up here, but no connection, protocol phase
            // or channel negotiation is checked, unlike NeoForge.
            T received = codec.decode(buf);
            receivingThread.execute(() -> handler.handle(received, () -> receiver));
        }
    }

    private NetworkRegistry() {
    }

    static <T extends CustomPacketPayload> void register(boolean toClient, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        Map<Identifier, Registration<?>> map = toClient ? TO_CLIENT : TO_SERVER;
        if (map.putIfAbsent(type.id(), new Registration<>(codec, handler)) != null) {
            throw new IllegalStateException("Payload " + type.id() + " is already registered");
        }
    }

    public static boolean hasChannel(CustomPacketPayload.Type<?> type, boolean toClient) {
        return (toClient ? TO_CLIENT : TO_SERVER).containsKey(type.id());
    }

    // The receiver is the player on the receiving side (the client's player for clientbound payloads).
    public static void deliver(CustomPacketPayload payload, boolean toClient, Player receiver, Executor receivingThread) {
        Registration<?> registration = (toClient ? TO_CLIENT : TO_SERVER).get(payload.type().id());
        if (registration == null) {
            throw new IllegalStateException("Payload " + payload.type().id() + " was sent but never registered");
        }
        registration.deliver(payload, receiver, receivingThread);
    }
}
