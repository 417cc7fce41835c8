// Stand-in for Minecraft's server: its levels (overworld first), players, clocks, game rules and commands.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.clock.ServerClockManager;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final Path worldFolder;
    private final long worldSeed;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final GameRules gameRules = new GameRules();
    private final ServerClockManager clockManager = new ServerClockManager();
    private final ReloadableServerRegistries.Holder reloadableRegistries = new ReloadableServerRegistries.Holder();
    private final CommandDispatcher<CommandSourceStack> commandDispatcher = new CommandDispatcher<>();
    private int tickCount;
    private final java.util.Queue<Runnable> tasks = new java.util.concurrent.ConcurrentLinkedQueue<>();

    /** The world's clocks as last saved (level.dat): game time and the overworld clock. */
    private final net.minecraft.nbt.CompoundTag levelData;

    public MinecraftServer(Path worldFolder, long worldSeed) {
        this.worldFolder = worldFolder;
        this.worldSeed = worldSeed;
        net.minecraft.nbt.CompoundTag saved = new net.minecraft.nbt.CompoundTag();
        try {
            if (java.nio.file.Files.isRegularFile(worldFolder.resolve("level.dat"))) {
                saved = net.minecraft.nbt.NbtIo.readCompressed(worldFolder.resolve("level.dat"), net.minecraft.nbt.NbtAccounter.unlimitedHeap());
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        this.levelData = saved;
        clockManager.setTotalTicks(Holder.direct(WorldClock.OVERWORLD), saved.getLongOr("ClockTicks", 0L));
        addLevel(Level.OVERWORLD, new DimensionType(false, Optional.of(Holder.direct(WorldClock.OVERWORLD))));
    }

    /** Adds a dimension; its saved data lives under dimensions/namespace/path/data. */
    public ServerLevel addLevel(ResourceKey<Level> key, DimensionType type) {
        Path data = key.equals(Level.OVERWORLD) ? getWorldPath(LevelResource.DATA)
                : worldFolder.resolve("dimensions").resolve(key.identifier().getNamespace())
                        .resolve(key.identifier().getPath()).resolve(LevelResource.DATA.id());
        ServerLevel level = new ServerLevel(this, key, type, data);
        level.setGameTime(levelData.getLongOr("GameTime", 0L));
        levels.put(key, level);
        return level;
    }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }

    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    public PlayerList getPlayerList() { return playerList; }

    public GameRules getGameRules() { return gameRules; }

    public ServerClockManager clockManager() { return clockManager; }

    public ReloadableServerRegistries.Holder reloadableRegistries() { return reloadableRegistries; }

    public CommandDispatcher<CommandSourceStack> getCommandDispatcher() { return commandDispatcher; }

    public int getTickCount() { return tickCount; }

    public long getWorldSeed() { return worldSeed; }

    public Path getWorldPath(LevelResource resource) { return worldFolder.resolve(resource.id()); }

    /** One tick: the overworld clock (while time advances), then every level. */
    public void tickServer() {
        tickCount++;
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        if (gameRules.get(GameRules.ADVANCE_TIME)) {
            clockManager.tick(Holder.direct(WorldClock.OVERWORLD));
        }
        for (ServerLevel level : levels.values()) level.tick();
    }

    /** Queues the task for the server thread: it runs at the start of the next server tick. */
    public void execute(Runnable task) {
        // Always queued, even from the server thread; the game's server runs a task at once when
        // it is called on its own thread.
        tasks.add(task);
    }

    public void saveAll() {
        for (ServerLevel level : levels.values()) {
            level.getDataStorage().saveAndJoin();
            level.saveToDisk();
        }
        // Written at the top level of level.dat; the game nests its world data in a Data compound.
        levelData.putLong("GameTime", overworld().getGameTime());
        levelData.putLong("ClockTicks", clockManager.getTotalTicks(Holder.direct(WorldClock.OVERWORLD)));
        try {
            java.nio.file.Files.createDirectories(worldFolder);
            net.minecraft.nbt.NbtIo.writeCompressed(levelData, worldFolder.resolve("level.dat"));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
