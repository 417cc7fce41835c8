package com.solnolix.platform;

import java.nio.file.Path;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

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
 * The only contract the shared code has with its host loader: everything loader-specific is
 * reachable through here.
 *
 * <p>Exactly one implementation exists per loader, as a {@code ServiceLoader} provider listed in
 * {@code META-INF/services/com.solnolix.platform.EclipsePlatform}. Zero or more than one is
 * an error at boot, not a "last one wins" surprise.
 */
public interface EclipsePlatform
{
    /** Registers a game object into the given registry. */
    <R, T extends R> Supplier<T> register(Registry<R> registry, String path, Function<Identifier, T> factory);

    /** Binds an entity type's attributes. */
    void registerEntityAttributes(Supplier<? extends EntityType<? extends LivingEntity>> type,
                                  Supplier<AttributeSupplier.Builder> attributes);

    /** Adds an item to a creative tab. */
    void addToCreativeTab(ResourceKey<CreativeModeTab> tab, Supplier<? extends ItemLike> item);

    /** Where the config folder is, as the loader reports it. */
    Path configDir();

    // ================================================================ networking

    <T extends CustomPacketPayload> void registerClientbound(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, Consumer<T> onClient);

    <T extends CustomPacketPayload> void registerServerbound(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, BiConsumer<ServerPlayer, T> onServer);

    /** Whether {@code type} can be sent to this player. */
    boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type);

    /**
     * Callers are expected to check canSend for the payload's type before calling this.
     */
    void sendToPlayer(ServerPlayer player, CustomPacketPayload payload);

    /** Whether {@code type} can be sent to the server. */
    boolean canSendToServer(CustomPacketPayload.Type<?> type);

    /**
     * Callers are expected to check canSendToServer for the payload's type before calling this.
     */
    void sendToServer(CustomPacketPayload payload);

    /** The persistent data compound attached to an entity. */
    CompoundTag persistentData(Entity entity);

    /**
     * The loaded implementation. Evaluated on first use and cached, so a missing or duplicated
     * provider fails the first caller.
     */
    static EclipsePlatform get()
    {
        // The first call triggers Holder's initialization, which runs load exactly once, so a bad
        // provider count throws on that first call.
        return Holder.INSTANCE;
    }

    /** Initialization-on-demand holder: the field is only read by {@link #get()}. */
    final class Holder
    {
        /**
         * Holder is never instantiated; it exists only to defer load until get is first called.
         */
        private Holder() {}

        /**
         * The JVM guarantees class initialization runs once and is visible to all threads, so no
         * locking is needed.
         */
        private static final EclipsePlatform INSTANCE = load();

        private static EclipsePlatform load()
        {
            // stream lists providers without instantiating them, so counting happens before any
            // implementation is constructed.
            List<ServiceLoader.Provider<EclipsePlatform>> found =
                    ServiceLoader.load(EclipsePlatform.class).stream().toList();

            // Exactly one. Zero means the loader module's services file is missing and the mod would
            // otherwise load with no blocks, no items and no error anywhere; more than one means two
            // implementations are on the classpath and whichever wins is chosen by jar order, which
            // is no way to run a mod.
            if (found.size() != 1)
            {
                // The message lists every provider's class name, so the conflicting or empty case
                // is diagnosable from the log alone.
                throw new IllegalStateException("Project Eclipse: expected exactly ONE EclipsePlatform "
                        + "implementation on the classpath, found " + found.size() + " "
                        + found.stream().map(p -> p.type().getName()).toList() + ". Each loader module "
                        + "ships one impl and one META-INF/services/com.solnolix.platform."
                        + "EclipsePlatform naming it; if this is zero the services file is missing from "
                        + "the jar, and the mod would otherwise have loaded with no blocks, items or "
                        + "entities and no error.");
            }

            // Only now is the single provider instantiated; any failure in its constructor
            // surfaces here, on the first get.
            return found.get(0).get();
        }
    }
}
