package com.solnolix.platform;

import com.solnolix.core.EclipseConstants;
import com.solnolix.net.EclipseNetwork;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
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
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * NeoForge implementation of {@link EclipsePlatform}.
 *
 * <p><b>The bootstrap timing is load-bearing.</b> {@code EclipseRegistries.bootstrap()}
 * runs while the mod constructor is executing, which is BEFORE
 * {@code RegisterEvent} has fired. A {@code DeferredRegister} that is not attached
 * to the mod bus when that event arrives is never drained — so every
 * {@code register} call must happen inside the constructor, and
 * {@link #attach(IEventBus)} must run immediately after the bootstrap. Attach late
 * and the {@code ITEM} registry silently comes out empty: no crash, no error, just
 * air where the items should be.
 */
public final class EclipsePlatformNeoForge implements EclipsePlatform {

    /**
     * One DeferredRegister per registry, created on first use; insertion order fixes the order
     * they are attached to the mod bus in attach.
     */
    private final Map<Registry<?>, DeferredRegister<?>> deferred = new LinkedHashMap<>();
    private final Map<ResourceKey<CreativeModeTab>, List<Supplier<? extends ItemLike>>> tabs
            = new LinkedHashMap<>();
    private final List<AttributeEntry> attributes = new ArrayList<>();
    private final List<Consumer<PayloadRegistrar>> payloads = new ArrayList<>();

    private boolean attached;
    /**
     * Set once attachPayloads starts; from then on record refuses new declarations, so a late
     * payload fails at launch instead of vanishing.
     */
    private boolean payloadsRegistered;

    private record AttributeEntry(
            Supplier<? extends EntityType<? extends LivingEntity>> type,
            Supplier<AttributeSupplier.Builder> builder) {}

    // -------- registration --------

    @Override
    @SuppressWarnings("unchecked")
    public <R, T extends R> Supplier<T> register(Registry<R> registry, String path, Function<Identifier, T> factory) {
        if (attached) {
            // Fail loudly, at launch, with the culprit named — not mid-game with a
            // missing registry entry and no error.
            throw new IllegalStateException(
                    "Project Eclipse: " + path + " was registered AFTER the deferred registers were"
                            + " attached to the mod bus. It would never reach a RegisterEvent and the item"
                            + " would simply be missing, with no error. Registry declarations belong in"
                            + " common/registry/, reached from EclipseRegistries.bootstrap().");
        }
        // The unchecked cast holds because the map only ever stores, under key r, a register
        // created for r itself, so the value's type parameter matches the key's.
        DeferredRegister<R> register = (DeferredRegister<R>) deferred.computeIfAbsent(
                registry, r -> DeferredRegister.create(r, EclipseConstants.MODID));
        // The returned supplier must not be resolved before the registry event has filled it;
        // callers hold it and call get later.
        return register.register(path, factory);
    }

    @Override
    public void registerEntityAttributes(Supplier<? extends EntityType<? extends LivingEntity>> type,
                                         Supplier<AttributeSupplier.Builder> attributes) {
        // Builders are kept as suppliers and only built inside onEntityAttributeCreation, so the
        // entity type and attributes need not exist yet. Unlike register, there is no attached
        // check here; an entry added after attach is picked up only if the list was non-empty at
        // attach time.
        this.attributes.add(new AttributeEntry(type, attributes));
    }

    @Override
    public void addToCreativeTab(ResourceKey<CreativeModeTab> tab, Supplier<? extends ItemLike> item) {
        // Items for the same tab keep their call order, which becomes their order in the tab.
        // Adding the same item twice hands it to the event twice.
        tabs.computeIfAbsent(tab, t -> new ArrayList<>()).add(item);
    }

    @Override
    public Path configDir() {
        return FMLPaths.CONFIGDIR.get();
    }

    @Override
    public CompoundTag persistentData(Entity entity) {
        return entity.getPersistentData();
    }

    // -------- networking --------

    /**
     * Payloads are recorded by id + stream codec + handler, then attached to the mod
     * bus in {@link #attachPayloads}. Declare them in {@code EclipseNetwork.register},
     * called from the mod constructor — that runs before the mod-bus event fires, so
     * every record is in place by the time {@link #attachPayloads} walks the list.
     * Declare one after that and it is simply never registered, and the first send of
     * it dies with no error. So the record is refused outright, the same way a late
     * {@code DeferredRegister} is: fail at launch, name the culprit.
     */
    @Override
    public <T extends CustomPacketPayload> void registerClientbound(CustomPacketPayload.Type<T> type,
                                                                    StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                                    Consumer<T> handler) {
        // The handler sees only the payload; the context is dropped.
        record(registrar -> registrar.playToClient(type, codec, (payload, context) -> handler.accept(payload)));
    }

    @Override
    public <T extends CustomPacketPayload> void registerServerbound(CustomPacketPayload.Type<T> type,
                                                                    StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                                    BiConsumer<ServerPlayer, T> handler) {
        record(registrar -> registrar.playToServer(type, codec, (payload, context) -> {
            // Only payloads sent by a server-side player are handed on.
            if (context.player() instanceof ServerPlayer sender) {
                handler.accept(sender, payload);
            }
        }));
    }

    private void record(Consumer<PayloadRegistrar> declaration) {
        if (payloadsRegistered) {
            throw new IllegalStateException(
                    "Project Eclipse: a payload was declared AFTER RegisterPayloadHandlersEvent. The"
                            + " network registry is frozen by then, so the payload could never be sent and"
                            + " never be received, with no error to say so. Payload declarations belong in"
                            + " EclipseNetwork.register(), called from the mod constructor.");
        }
        payloads.add(declaration);
    }

    @Override
    public boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        // A player whose connection is null counts as unable to receive, instead of throwing.
        return player.connection != null && player.connection.hasChannel(type);
    }

    /** Sends unconditionally; callers check {@link #canSend} first. */
    @Override
    public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }

    @Override
    public boolean canSendToServer(CustomPacketPayload.Type<?> type) {
        // Null while the client has no server connection, e.g. on the title screen, so this
        // returns false then.
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        return connection != null && connection.hasChannel(type);
    }

    @Override
    public void sendToServer(CustomPacketPayload payload) {
        ClientPacketDistributor.sendToServer(payload);
    }

    // -------- bus wiring --------

    /** Called from the constructor, immediately after {@code EclipseRegistries.bootstrap()}. */
    public void attach(IEventBus modBus) {
        if (attached) {
            throw new IllegalStateException("Project Eclipse: EclipsePlatformNeoForge.attach called twice.");
        }
        // Set before any bus work, so a register call made while attaching is refused too.
        attached = true;
        for (DeferredRegister<?> register : deferred.values()) {
            register.register(modBus);
        }
        // Listeners are added only when there is something to supply. A tab or attribute recorded
        // after attach therefore never gets a listener if its collection was empty at that moment.
        if (!tabs.isEmpty()) {
            modBus.addListener(this::onBuildCreativeTabContents);
        }
        if (!attributes.isEmpty()) {
            modBus.addListener(this::onEntityAttributeCreation);
        }
    }

    private void onBuildCreativeTabContents(BuildCreativeModeTabContentsEvent event) {
        // Tabs with no recorded items come back null and are left untouched.
        List<Supplier<? extends ItemLike>> items = tabs.get(event.getTabKey());
        if (items == null) {
            return;
        }
        for (Supplier<? extends ItemLike> item : items) {
            // Each supplier is resolved here, at tab build time, after the registries are filled.
            event.accept(item.get());
        }
    }

    /** Registers every recorded payload; any payload declared after this throws. */
    public void attachPayloads(RegisterPayloadHandlersEvent event) {
        // Flipped before the walk, so a declaration that tries to record another payload from
        // inside the loop throws instead of modifying the list being iterated.
        payloadsRegistered = true;
        // Every payload is registered under the same version string; changing it affects all of
        // them at once.
        PayloadRegistrar registrar = event.registrar(EclipseNetwork.PROTOCOL_VERSION)
                // Optional: a vanilla client joining a modded server gets a clean
                // connection instead of being kicked for lacking Eclipse's channels.
                .optional();
        for (Consumer<PayloadRegistrar> declaration : payloads) {
            declaration.accept(registrar);
        }
    }

    private void onEntityAttributeCreation(EntityAttributeCreationEvent event) {
        for (AttributeEntry entry : attributes) {
            // The builder supplier is called once per event and built immediately; a supplier that
            // returns a shared builder would be built again on every firing.
            event.put(entry.type().get(), entry.builder().get().build());
        }
    }
}
