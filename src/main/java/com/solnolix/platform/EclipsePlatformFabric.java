/*
 * Implements the mod's platform calls on Fabric: registry entries, entity attributes, creative-tab
 * entries, the config folder, a saved per-entity compound and play-phase payloads. Payload codecs
 * are declared with PayloadTypeRegistry as each payload is registered. Serverbound receivers are
 * bound at once, but clientbound receivers wait in a list until registerClientReceivers runs them.
 * The send and canSend methods pass straight through to Fabric's server and client networking.
 */
package com.solnolix.platform;

import com.solnolix.core.EclipseConstants;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.ItemLike;

/**
 * Fabric implementation of {@link EclipsePlatform}.
 *
 * <p>Fabric registers directly into the vanilla registries during {@code onInitialize}, so every
 * entry exists as soon as it is declared. The clientbound payload receivers are client-only: they
 * are recorded here and registered by {@link #registerClientReceivers()} from the client
 * entrypoint.
 */
public final class EclipsePlatformFabric implements EclipsePlatform {

    /** The persistent data compound, saved with its entity. */
    private static final AttachmentType<CompoundTag> PERSISTENT_DATA = AttachmentRegistry.create(
            EclipseConstants.id("persistent_data"),
            builder -> builder.initializer(CompoundTag::new).persistent(CompoundTag.CODEC));

    /**
     * Queued clientbound receiver bindings, filled by registerClientbound and run in insertion
     * order by registerClientReceivers; a payload registered after that call gets no receiver
     * bound.
     */
    private final List<Runnable> clientReceivers = new ArrayList<>();

    // -------- registration --------

    @Override
    public <R, T extends R> Supplier<T> register(Registry<R> registry, String path, Function<Identifier, T> factory) {
        // The factory sees the same id the entry is stored under, so it can build a matching block
        // or entity key from it.
        Identifier id = EclipseConstants.id(path);
        T value = Registry.register(registry, id, factory.apply(id));
        // The supplier only hands back the captured instance and never calls the factory again, so
        // every get() yields the same object.
        return () -> value;
    }

    @Override
    public void registerEntityAttributes(Supplier<? extends EntityType<? extends LivingEntity>> type,
                                         Supplier<AttributeSupplier.Builder> attributes) {
        // Both suppliers are resolved immediately, so the entity type must already be registered
        // when this runs.
        FabricDefaultAttributeRegistry.register(type.get(), attributes.get());
    }

    @Override
    public void addToCreativeTab(ResourceKey<CreativeModeTab> tab, Supplier<? extends ItemLike> item) {
        // Only adds a listener: the item supplier is resolved each time the tab's entries are
        // built, not now.
        ItemGroupEvents.modifyEntriesEvent(tab).register(entries -> entries.accept(item.get()));
    }

    @Override
    public Path configDir() {
        return FabricLoader.getInstance().getConfigDir();
    }

    @Override
    public CompoundTag persistentData(Entity entity) {
        // Returns the live attached compound, created empty on first access; callers change it in
        // place, and the persistent codec saves it with the entity.
        return entity.getAttachedOrCreate(PERSISTENT_DATA);
    }

    // -------- networking --------

    @Override
    public <T extends CustomPacketPayload> void registerClientbound(CustomPacketPayload.Type<T> type,
                                                                    StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                                    Consumer<T> handler) {
        // The codec is declared for the S2C play phase here, in common code, so that both sides
        // know how to encode and decode the payload.
        PayloadTypeRegistry.playS2C().register(type, codec);
        // Only queued as a Runnable; the handler is given the payload alone, and Fabric's
        // networking context is dropped.
        clientReceivers.add(() -> ClientPlayNetworking.registerGlobalReceiver(type,
                (payload, context) -> handler.accept(payload)));
    }

    @Override
    public <T extends CustomPacketPayload> void registerServerbound(CustomPacketPayload.Type<T> type,
                                                                    StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                                    BiConsumer<ServerPlayer, T> handler) {
        PayloadTypeRegistry.playC2S().register(type, codec);
        // The handler gets the sending player, taken from the context, ahead of the payload.
        ServerPlayNetworking.registerGlobalReceiver(type, (payload, context) -> handler.accept(context.player(), payload));
    }

    /** Called once from the client entrypoint, after the common one has declared the payloads. */
    public void registerClientReceivers() {
        clientReceivers.forEach(Runnable::run);
    }

    @Override
    public boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        // True only when this player's client has declared it can receive this payload type, so
        // callers can skip clients without it.
        return ServerPlayNetworking.canSend(player, type);
    }

    @Override
    public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        ServerPlayNetworking.send(player, payload);
    }

    @Override
    public boolean canSendToServer(CustomPacketPayload.Type<?> type) {
        // Client side: whether the connected server accepts this payload type.
        return ClientPlayNetworking.canSend(type);
    }

    @Override
    public void sendToServer(CustomPacketPayload payload) {
        ClientPlayNetworking.send(payload);
    }
}
