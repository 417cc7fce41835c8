// The stand-in host's NeoForge side: finds the @Mod class beside META-INF/neoforge.mods.toml, constructs it with
// its mod bus and container, posts the loading events in the game's order, and posts the game events on
// NeoForge.EVENT_BUS.
package host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.RegisterEvent;

final class NeoForgeLoader implements Loader {
    /** The registries in the order the game fills them. */
    private static final List<Registry<?>> REGISTRIES = List.of(BuiltInRegistries.SOUND_EVENT,
            BuiltInRegistries.DATA_COMPONENT_TYPE, BuiltInRegistries.BLOCK, BuiltInRegistries.ENTITY_TYPE,
            BuiltInRegistries.ITEM, BuiltInRegistries.FEATURE);
    /** The vanilla creative tabs whose contents are built. */
    static final List<String> TABS = List.of("building_blocks", "natural_blocks", "functional_blocks",
            "tools_and_utilities", "combat", "food_and_drinks", "ingredients", "spawn_eggs");

    private final IEventBus modBus = BusBuilder.builder().build();
    private final IEventBus gameBus = NeoForge.EVENT_BUS;

    @Override
    public void boot(Host host) {
        construct(findModClass());
        // RegisterEvent is posted for these six registries only, whereas NeoForge posts it once
        // for every registry, so entries for any other registry are never registered here.
        for (Registry<?> registry : REGISTRIES) modBus.post(new RegisterEvent(registry));
        modBus.post(new EntityAttributeCreationEvent());
        for (String tab : TABS) {
            // Contents are built only for the listed vanilla tabs, each into a fresh empty list,
            // whereas NeoForge posts this event for every creative tab, modded ones included.
            modBus.post(new BuildCreativeModeTabContentsEvent(
                    ResourceKey.create(Registries.CREATIVE_MODE_TAB, Identifier.withDefaultNamespace(tab)), new ArrayList<>()));
        }
        modBus.post(new RegisterPayloadHandlersEvent());
    }

    private static Class<?> findModClass() {
        try {
            URL toml = NeoForgeLoader.class.getClassLoader().getResource("META-INF/neoforge.mods.toml");
            if (toml == null) throw new IllegalStateException("no META-INF/neoforge.mods.toml on the classpath");
            URI uri = toml.toURI();
            FileSystem jar = uri.getScheme().equals("jar") ? FileSystems.newFileSystem(uri, Map.of()) : null;
            Path root = Path.of(uri).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                    byte[] bytes = Files.readAllBytes(p);
                    if (!new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1).contains("Lnet/neoforged/fml/common/Mod;")) continue;
                    String name = root.relativize(p).toString().replace('/', '.').replace('\\', '.');
                    Class<?> c = Class.forName(name.substring(0, name.length() - ".class".length()));
                    // The first @Mod class found is returned and constructed, whereas FML
                    // constructs each @Mod class its mods declare.
                    if (c.isAnnotationPresent(Mod.class)) return c;
                }
            } finally {
                if (jar != null) jar.close();
            }
            throw new IllegalStateException("no @Mod class beside " + toml);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException | java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls the mod's constructor, handing it the mod bus, its container and the dist as it asks. */
    private void construct(Class<?> modClass) {
        try {
            Constructor<?> c = modClass.getConstructors()[0];
            Object[] args = new Object[c.getParameterCount()];
            for (int i = 0; i < args.length; i++) {
                Class<?> t = c.getParameterTypes()[i];
                // A parameter of any other type receives null, whereas FML refuses to construct a
                // mod whose constructor asks for an unsupported argument.
                args[i] = t == IEventBus.class ? modBus : t == ModContainer.class ? new ModContainer()
                        : t == Dist.class ? net.neoforged.fml.loading.FMLEnvironment.getDist() : null;
            }
            c.newInstance(args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new IllegalStateException("the mod failed to construct", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void serverStarting(MinecraftServer server, BiConsumer<Identifier, PreparableReloadListener> reloadListeners) {
        gameBus.post(new RegisterCommandsEvent(server.getCommandDispatcher()));
        Map<Identifier, PreparableReloadListener> listeners = new java.util.LinkedHashMap<>();
        gameBus.post(new AddServerReloadListenersEvent(listeners));
        listeners.forEach(reloadListeners);
    }

    @Override
    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return NetworkRegistry.hasChannel(type, true);
    }

    @Override
    public void loggedIn(ServerPlayer player) {
        gameBus.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    @Override
    public void loggedOut(ServerPlayer player) {
        gameBus.post(new PlayerEvent.PlayerLoggedOutEvent(player));
    }

    @Override
    public void serverTick(MinecraftServer server, boolean post) {
        // A pre-tick call posts nothing, whereas NeoForge fires ServerTickEvent.Pre before each
        // server tick as well as Post after it.
        if (post) gameBus.post(new ServerTickEvent.Post(server));
    }

    @Override
    public void levelTick(ServerLevel level) {
        // Only the post-tick event is posted, whereas NeoForge also fires LevelTickEvent.Pre
        // before each level tick.
        gameBus.post(new LevelTickEvent.Post(level));
    }

    @Override
    public void playerTick(ServerPlayer player) {
        // Only PlayerTickEvent.Post is posted, whereas NeoForge fires Pre before each player tick
        // too.
        gameBus.post(new PlayerTickEvent.Post(player));
    }

    @Override
    public boolean entityJoin(Entity entity, Level level) {
        return !post(new EntityJoinLevelEvent(entity, level));
    }

    @Override
    public void entityLeave(Entity entity, Level level) {
        gameBus.post(new EntityLeaveLevelEvent(entity, level));
    }

    @Override
    public void death(LivingEntity entity, DamageSource source) {
        gameBus.post(new LivingDeathEvent(entity, source));
    }

    @Override
    public void serverStopped(MinecraftServer server) {
        gameBus.post(new ServerStoppedEvent(server));
    }

    @Override
    public void respawned(ServerPlayer player) {
        gameBus.post(new PlayerEvent.PlayerRespawnEvent(player));
    }

    @Override
    public void changedDimension(ServerPlayer player) {
        gameBus.post(new PlayerEvent.PlayerChangedDimensionEvent(player));
    }

    @Override
    public boolean attack(Player player, Entity target) {
        return post(new AttackEntityEvent(player, target));
    }

    @Override
    public boolean interact(Player player, InteractionHand hand, Entity target) {
        return post(new PlayerInteractEvent.EntityInteract(player, hand, target));
    }

    @Override
    public boolean breakBlock(Level level, Player player, BlockPos pos, BlockState state) {
        return post(new BreakBlockEvent(level, player, pos, state));
    }

    @Override
    public boolean placeBlock(Player player, BlockPos pos, BlockState state) {
        return post(new BlockEvent.EntityPlaceEvent(player, pos, state));
    }

    @Override
    public Player.BedSleepingProblem sleep(Player player, BlockPos bed, Player.BedSleepingProblem problem) {
        CanPlayerSleepEvent event = new CanPlayerSleepEvent(player, bed, problem);
        gameBus.post(event);
        return event.getProblem();
    }

    @Override
    public boolean toss(ItemEntity item, Player player) {
        return post(new ItemTossEvent(item, player));
    }

    @Override
    public ClientHooks clientHooks() {
        return new NeoForgeClient(modBus, gameBus);
    }

    /** Posts a cancellable event; true when a listener cancelled it. */
    private boolean post(Event event) {
        gameBus.post(event);
        return event instanceof ICancellableEvent c && c.isCanceled();
    }
}
