// Stand-in for Minecraft's server level.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.SavedDataStorage;

public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final SavedDataStorage dataStorage;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    /** The changed blocks and the entities, beside the data folder (the game keeps them in region files). */
    private final Path changesFile;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType dimensionType, Path dataFolder) {
        super(dimension, dimensionType, false);
        this.server = server;
        this.dataStorage = new SavedDataStorage(dataFolder);
        this.changesFile = dataFolder.resolveSibling("changes.dat");
    }

    public void saveToDisk() {
        try {
            net.minecraft.nbt.NbtIo.writeCompressed(saveChanges(), changesFile);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Puts back the blocks and entities saved by the last run, if any. */
    public void loadFromDisk() {
        if (!java.nio.file.Files.isRegularFile(changesFile)) return;
        try {
            loadChanges(net.minecraft.nbt.NbtIo.readCompressed(changesFile, net.minecraft.nbt.NbtAccounter.unlimitedHeap()));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    @Override
    public MinecraftServer getServer() { return server; }

    public SavedDataStorage getDataStorage() { return dataStorage; }

    public ServerChunkCache getChunkSource() { return chunkSource; }

    public long getSeed() { return server.getWorldSeed(); }

    public GameRules getGameRules() { return server.getGameRules(); }

    @Override
    public long getOverworldClockTime() {
        return server.clockManager().getTotalTicks(Holder.direct(WorldClock.OVERWORLD));
    }

    /** The world spawn: on the surface at 0, 0. */
    public LevelData.RespawnData getRespawnData() {
        BlockPos spawn = getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, BlockPos.ZERO);
        return new LevelData.RespawnData(GlobalPos.of(dimension(), spawn), 0.0F, 0.0F);
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (e instanceof ServerPlayer p && !p.isRemoved() && p.level() == this) out.add(p);
        }
        return out;
    }

    public <T extends Entity> List<? extends T> getEntities(EntityTypeTest<Entity, T> test, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        getEntities(test, filter, out, Integer.MAX_VALUE);
        return out;
    }

    public <T extends Entity> void getEntities(EntityTypeTest<Entity, T> test, Predicate<? super T> filter,
                                               List<? super T> out, int limit) {
        for (Entity e : getAllEntities()) {
            if (out.size() >= limit) return;
            T t = test.tryCast(e);
            if (t != null && !e.isRemoved() && filter.test(t)) out.add(t);
        }
    }

    /** Entities are loaded in the chunks around the players, as far as the simulation distance. */
    public boolean areEntitiesLoaded(long chunkPos) {
        return isChunkLoaded((int) chunkPos, (int) (chunkPos >>> 32));
    }

    /** A chunk is loaded while a player stands within the simulation distance of it. */
    boolean isChunkLoaded(int x, int z) {
        for (ServerPlayer p : players()) {
            if (Math.abs((p.blockPosition().getX() >> 4) - x) <= SIMULATION_DISTANCE && Math.abs((p.blockPosition().getZ() >> 4) - z) <= SIMULATION_DISTANCE) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isLoaded(BlockPos pos) {
        return super.isLoaded(pos) && isChunkLoaded(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /** Chunks from a player, in each direction, within which entities are loaded. */
    private static final int SIMULATION_DISTANCE = 10;

    /** Particles are printed, not shown; returns how many players are near enough to see them. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        System.out.println("[particle] " + BuiltInRegistries.PARTICLE_TYPE.getKey(particle.getType()) + " at " + format(x, y, z));
        int seen = 0;
        for (ServerPlayer p : players()) {
            if (p.distanceToSqr(x, y, z) < 32.0 * 32.0) seen++;
        }
        return seen;
    }

    public void tick() {
        tickTime();
        // The chunks loaded around each player are made (their features placed) if they were not yet.
        for (ServerPlayer p : players()) {
            for (int dx = -SIMULATION_DISTANCE; dx <= SIMULATION_DISTANCE; dx++) {
                for (int dz = -SIMULATION_DISTANCE; dz <= SIMULATION_DISTANCE; dz++) {
                    chunkMaker.accept(ChunkPos.pack((p.blockPosition().getX() >> 4) + dx, (p.blockPosition().getZ() >> 4) + dz));
                }
            }
        }
        tickEntities();
    }
}
