// The stand-in host's game: one server with the mod's dimensions, one player, the client beside it, and the
// player's actions as text verbs. The loader-specific part (booting the mod, firing its events) is a Loader.
package host;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class Host {
    /** Who logs in next: `relog name` changes it. */
    String playerName = "Player";

    public final Loader loader;
    public final Path gameDir;
    public final boolean dedicated;
    public MinecraftServer server;
    public ServerPlayer player;
    /** The client beside the server; null on a dedicated server, where no client class is loaded. */
    public HostClient client;
    /** The effects each mod dimension's type names (its sky), by dimension; the overworld's are the game's own. */
    public final Map<ResourceKey<Level>, Identifier> effects = new HashMap<>();
    private final Actions actions = new Actions(this);
    private ServerLevel lastLevel;
    private final Map<Identifier, PreparableReloadListener> reloadListeners = new LinkedHashMap<>();

    private Host(Loader loader, Path gameDir, boolean dedicated) {
        this.loader = loader;
        this.gameDir = gameDir.toAbsolutePath().normalize();
        this.dedicated = dedicated;
    }

    /** Boots the mod on the named loader, starts the server and logs the player in. */
    public static Host start(String loaderName, Path gameDir, boolean dedicated) {
        System.setProperty("host.gameDir", gameDir.toAbsolutePath().normalize().toString());
        System.setProperty("host.dist", dedicated ? "DEDICATED_SERVER" : "CLIENT");
        Loader loader = switch (loaderName) {
            case "neoforge" -> new NeoForgeLoader();
            case "fabric" -> new FabricSide();
            default -> throw new IllegalArgumentException("unknown loader " + loaderName + " (neoforge or fabric)");
        };
        Host host = new Host(loader, gameDir, dedicated);
        if (!dedicated) host.client = new HostClient(host, loader.clientHooks());
        Level.onJoin = loader::entityJoin;
        Level.onLeave = loader::entityLeave;
        LivingEntity.onDeath = loader::death;
        loader.boot(host);
        if (host.client != null) host.client.boot();
        host.startServer();
        host.login();
        return host;
    }

    /** A server over the game folder's world, with the overworld and every dimension the mods' data declare. */
    public void startServer() {
        server = new MinecraftServer(gameDir.resolve("world"), 0L);
        ClasspathResourceManager data = DataPacks.data(gameDir.resolve("world"));
        for (Map.Entry<Identifier, Resource> e : data.listResources("dimension", id -> id.getPath().endsWith(".json")).entrySet()) {
            String path = e.getKey().getPath();
            Identifier id = Identifier.fromNamespaceAndPath(e.getKey().getNamespace(),
                    path.substring("dimension/".length(), path.length() - ".json".length()));
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, id);
            Worldgen.install(server.addLevel(key, dimensionType(data, e.getValue(), type -> effects.put(key, type))), data, e.getValue());
        }
        DataPacks.reloadCommand(server, this::reloadData);
        loader.serverStarting(server, reloadListeners::put);
        reloadData();
        for (ServerLevel level : server.getAllLevels()) level.loadFromDisk();
    }

    /** /reload: the server's reload listeners read the data again, the world's datapacks included. */
    private void reloadData() {
        ClasspathResourceManager data = DataPacks.data(gameDir.resolve("world"));
        reloadListeners.values().forEach(l -> l.reload(data));
    }

    private static DimensionType dimensionType(ClasspathResourceManager data, Resource dimension, Consumer<Identifier> effects) {
        try (Reader r = new InputStreamReader(dimension.open(), StandardCharsets.UTF_8)) {
            Identifier type = Identifier.tryParse(JsonParser.parseReader(r).getAsJsonObject().get("type").getAsString());
            Optional<Resource> typeFile = data.getResource(Identifier.fromNamespaceAndPath(type.getNamespace(),
                    "dimension_type/" + type.getPath() + ".json"));
            JsonObject t = typeFile.isEmpty() ? new JsonObject()
                    : JsonParser.parseReader(new InputStreamReader(typeFile.get().open(), StandardCharsets.UTF_8)).getAsJsonObject();
            boolean ceiling = t.has("has_ceiling") && t.get("has_ceiling").getAsBoolean();
            if (t.has("effects")) effects.accept(Identifier.tryParse(t.get("effects").getAsString()));
            // Only has_ceiling and effects are read from the type file. Every dimension gets the
            // overworld clock and none of the type's other fields, unlike the game's dimension
            // types.
            return new DimensionType(ceiling, Optional.of(Holder.direct(WorldClock.OVERWORLD)));
        } catch (Exception e) {
            throw new IllegalStateException("unreadable dimension " + dimension, e);
        }
    }

    /** Logs the player in, as saved at its last logout or else at the world's spawn, and the client joins beside it. */
    public void login() {
        // A UUID made from the name, as an offline server makes it.
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + playerName).getBytes(StandardCharsets.UTF_8));
        CompoundTag saved = null;
        try {
            if (Files.isRegularFile(playerFile(id))) saved = NbtIo.readCompressed(playerFile(id), NbtAccounter.unlimitedHeap());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ServerLevel level = saved == null ? server.overworld() : server.getLevel(ResourceKey.create(Registries.DIMENSION,
                Identifier.tryParse(saved.getStringOr("Dimension", "overworld"))));
        if (level == null) level = server.overworld();
        player = new ServerPlayer(level, id, playerName);
        // The column at x 0, z 0 stands in for the world's spawn, whereas the game uses the spawn
        // point kept in the level data.
        player.setPos(0.5, level.getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0.5);
        if (saved != null) player.load(new ValueInput(saved));
        player.connection = new ServerGamePacketListenerImpl(t -> client != null && loader.hasChannel(t));
        server.getPlayerList().placeNewPlayer(player);
        lastLevel = level;
        loader.loggedIn(player);
        if (client != null) client.join(level);
    }

    /** The player leaves: the client first, then the server side, which saves the player. */
    public void logout() {
        if (client != null) client.leave();
        loader.loggedOut(player);
        ValueOutput out = new ValueOutput();
        player.saveWithoutId(out);
        CompoundTag saved = out.buildResult();
        saved.putString("Dimension", player.level().dimension().identifier().toString());
        try {
            NbtIo.writeCompressed(saved, playerFile(player.getUUID()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.getPlayerList().remove(player);
    }

    private Path playerFile(UUID id) {
        return gameDir.resolve("world").resolve("playerdata").resolve(id + ".dat");
    }

    /** One game tick: the server with its levels and players, then the client. */
    public void tick() {
        if (player.level() != lastLevel) {
            if (lastLevel != null) loader.changedDimension(player);
            lastLevel = player.level();
        }
        boolean dead = player.isDeadOrDying();
        loader.serverTick(server, false);
        server.tickServer();
        // A respawn is seen as this same object going from dying to alive within one server tick.
        // The game replaces the player with a new ServerPlayer when it respawns.
        if (dead && !player.isDeadOrDying()) {
            System.out.println("[host] " + player.getName().getString() + " respawns at " + player.blockPosition().toShortString() + " in " + player.level().dimension().identifier());
            loader.respawned(player);
        }
        actions.tick();
        for (ServerLevel level : server.getAllLevels()) loader.levelTick(level);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) loader.playerTick(p);
        loader.serverTick(server, true);
        if (client != null) client.tick();
    }

    /** Runs one line of input; false once the line was {@code stop}. */
    public boolean run(String line) {
        String[] w = line.trim().split("\\s+");
        try {
            if (line.startsWith("/")) {
                command(line.substring(1));
                return true;
            }
            switch (w[0]) {
                case "" -> { }
                case "tick" -> {
                    int n = w.length > 1 ? Integer.parseInt(w[1]) : 1;
                    for (int i = 0; i < n && running(); i++) tick();
                }
                case "wait" -> {
                    // Real time: the game runs at its own pace, 20 ticks a second, for that many milliseconds.
                    long end = System.currentTimeMillis() + Long.parseLong(w[1]);
                    while (System.currentTimeMillis() < end && running()) {
                        tick();
                        Thread.sleep(50);
                    }
                }
                case "tp" -> player.teleportTo(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]));
                case "time" -> server.clockManager().setTotalTicks(Holder.direct(WorldClock.OVERWORLD), Long.parseLong(w[2]));
                case "stop" -> {
                    return false;
                }
                default -> {
                    if (!actions.run(w) && (client == null || !client.run(w, line))) {
                        System.out.println("[host] unknown verb: " + w[0]);
                    }
                }
            }
        } catch (RuntimeException | InterruptedException e) {
            System.out.println("[host] " + line + ": " + e);
        }
        return running();
    }

    /** False once the game client has quit (as the mod's self-test does), which ends the game. */
    public boolean running() {
        return client == null || client.mc.isRunning();
    }

    /** A command as the player (op level 2); a client command is tried first, as in the game. */
    public void command(String command) {
        if (client != null && client.command(command)) return;
        try {
            server.getCommandDispatcher().execute(command, new CommandSourceStack(player, player.level(), server, 2));
        } catch (CommandSyntaxException e) {
            player.sendSystemMessage(Component.literal(e.getMessage()));
        }
    }

    /** Logs out, stops the server and saves the world. */
    public void stop() {
        logout();
        server.saveAll();
        loader.serverStopped(server);
        System.out.println("[host] saved and stopped");
    }
}
