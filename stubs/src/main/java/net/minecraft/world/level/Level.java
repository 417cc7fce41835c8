// Stand-in for Minecraft's level: a flat world plus the blocks changed in it, its block entities and entities.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.LongConsumer;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Keeps no chunks: a fixed layout of stone, dirt and grass stands in for terrain, and the blocks,
 * block entities and entities changed or added live in this object's own maps and list.
 */
public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));

    private static final int MIN_Y = -64;
    private static final int HEIGHT = 384;
    private static final int SEA_LEVEL = 63;
    private static final int DIRT_FROM = 60;
    private static final int GRASS_Y = 63;

    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final boolean clientSide;
    private final RandomSource random = RandomSource.create();
    private final DamageSources damageSources = new DamageSources();
    private final List<Entity> entities = new ArrayList<>();
    private final Map<BlockPos, BlockState> changedBlocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Map<Long, Integer> columnTops = new HashMap<>();
    private long gameTime;

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, boolean clientSide) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.clientSide = clientSide;
    }

    public ResourceKey<Level> dimension() { return dimension; }

    public DimensionType dimensionType() { return dimensionType; }

    public boolean isClientSide() { return clientSide; }

    public RandomSource getRandom() { return random; }

    /**
     * Always the empty registry access, where Minecraft gives the registries the server loaded.
     */
    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }

    public DamageSources damageSources() { return damageSources; }

    /** The server running this level; null on the client. */
    public MinecraftServer getServer() { return null; }

    public long getGameTime() { return gameTime; }

    /** The server restores it from the world's level.dat. */
    public void setGameTime(long gameTime) { this.gameTime = gameTime; }

    /** Total ticks of the overworld clock (day number times 24000 plus the time of day). */
    public abstract long getOverworldClockTime();

    public abstract List<? extends Player> players();

    /**
     * The build range is fixed at -64 to 319, with sea level 63, whatever the dimension, where
     * Minecraft takes them from the dimension's settings.
     */
    public int getMinY() { return MIN_Y; }

    public int getMaxY() { return MIN_Y + HEIGHT - 1; }

    public int getSeaLevel() { return SEA_LEVEL; }

    public boolean isOutsideBuildHeight(int y) { return y < MIN_Y || y > getMaxY(); }

    protected void tickTime() {
        gameTime++;
    }

    private boolean hasDayCycle() {
        return dimensionType.defaultClock().isPresent();
    }

    private long timeOfDay() {
        return Math.floorMod(getOverworldClockTime(), 24000L);
    }

    public boolean isDarkOutside() {
        return hasDayCycle() && timeOfDay() >= 13000L && timeOfDay() < 23000L;
    }

    /** How dark the sky is: 0 by day, 11 by night, ramping through dusk (12000-13000) and dawn (23000-24000). */
    public int getSkyDarken() {
        if (!hasDayCycle()) return 0;
        long t = timeOfDay();
        if (t < 12000L) return 0;
        if (t < 13000L) return (int) ((t - 12000L) * 11L / 1000L);
        if (t < 23000L) return 11;
        return (int) ((24000L - t) * 11L / 1000L);
    }

    public boolean isBrightOutside() {
        return hasDayCycle() && !isDarkOutside();
    }

    /** The stand-in has no weather. */
    public boolean isRaining() { return false; }

    public boolean isThundering() { return false; }

    public boolean isRainingAt(BlockPos pos) {
        return isRaining() && canSeeSky(pos);
    }

    public boolean canSeeSky(BlockPos pos) {
        return !dimensionType.hasCeiling() && pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ());
    }

    private static BlockState generated(int y) {
        if (y < MIN_Y || y >= MIN_Y + HEIGHT || y > GRASS_Y) return Blocks.AIR.defaultBlockState();
        if (y == GRASS_Y) return Blocks.GRASS_BLOCK.defaultBlockState();
        return (y >= DIRT_FROM ? Blocks.DIRT : Blocks.STONE).defaultBlockState();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        chunkMaker.accept(ChunkPos.pack(pos));
        BlockState changed = changedBlocks.get(pos);
        return changed != null ? changed : generated(pos.getY());
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        chunkMaker.accept(ChunkPos.pack(pos));
        return blockEntities.get(pos);
    }

    /**
     * Only the height is checked; Minecraft also asks whether the chunk holding the position is
     * loaded.
     */
    public boolean isLoaded(BlockPos pos) {
        return !isOutsideBuildHeight(pos.getY());
    }

    /** The launcher's worldgen, told of each chunk (packed) whose blocks are wanted: it makes the chunk the first time. */
    public LongConsumer chunkMaker = chunk -> { };

    public LevelChunk getChunk(int chunkX, int chunkZ) {
        chunkMaker.accept(ChunkPos.pack(chunkX, chunkZ));
        // A new chunk object each call, where Minecraft returns the chunk it has loaded.
        return new LevelChunk(this, new ChunkPos(chunkX, chunkZ));
    }

    public Map<BlockPos, BlockEntity> blockEntitiesIn(ChunkPos chunk) {
        Map<BlockPos, BlockEntity> out = new HashMap<>();
        blockEntities.forEach((pos, be) -> {
            if (pos.getX() >> 4 == chunk.x() && pos.getZ() >> 4 == chunk.z()) out.put(pos, be);
        });
        return out;
    }

    /**
     * The flags are ignored: no neighbour updates, shape updates, lighting or client sync happen,
     * whatever bits are set.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos.getY())) return false;
        BlockPos at = pos.immutable();
        BlockState old = getBlockState(at);
        if (old.equals(state)) return false;
        changedBlocks.put(at, state);
        columnTops.merge(ChunkPos.pack(at.getX(), at.getZ()), at.getY(), Math::max);
        BlockEntity oldEntity = blockEntities.get(at);
        if (oldEntity != null && old.getBlock() != state.getBlock()) {
            blockEntities.remove(at);
            oldEntity.setRemoved();
            if (oldEntity instanceof Container container && !clientSide) dropContents(at, container);
            oldEntity = null;
        }
        if (oldEntity != null) {
            oldEntity.setBlockState(state);
        } else if (state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity created = entityBlock.newBlockEntity(at, state);
            created.setLevel(this);
            blockEntities.put(at, created);
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    /**
     * Always leaves air and ignores isMoving; Minecraft leaves the position's fluid, such as
     * water, in place.
     */
    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        return destroyBlock(pos, dropBlock, null);
    }

    /**
     * No break particles, sound or game event here, and air replaces the block even where
     * Minecraft would leave its fluid.
     */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (dropBlock && this instanceof net.minecraft.server.level.ServerLevel server) {
            Block.dropResources(state, server, pos, getBlockEntity(pos), breaker, ItemStack.EMPTY);
        }
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    private void dropContents(BlockPos pos, Container container) {
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.getItem(slot);
            if (!stack.isEmpty()) {
                addFreshEntity(new ItemEntity(this, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack));
            }
        }
    }

    /** The blocks changed from the flat world (with their block entities' data) and the entities but players, to be saved. */
    protected CompoundTag saveChanges() {
        ListTag blocks = new ListTag();
        changedBlocks.forEach((pos, state) -> {
            CompoundTag block = new CompoundTag();
            block.putLong("Pos", pos.asLong());
            block.store("State", BlockState.CODEC, state);
            BlockEntity be = blockEntities.get(pos);
            if (be != null) block.put("BlockEntity", be.saveWithoutMetadata(registryAccess()));
            blocks.add(block);
        });
        ListTag saved = new ListTag();
        for (Entity e : entities) {
            if (e instanceof Player || e.isRemoved() || e.level() != this) continue;
            ValueOutput out = new ValueOutput();
            e.saveWithoutId(out);
            CompoundTag entity = out.buildResult();
            entity.putString("id", String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType())));
            saved.add(entity);
        }
        CompoundTag tag = new CompoundTag();
        tag.put("Blocks", blocks);
        tag.put("Entities", saved);
        return tag;
    }

    /** Puts back what {@link #saveChanges} saved: each block, then each entity through its own load. */
    protected void loadChanges(CompoundTag tag) {
        ListTag blocks = tag.getListOrEmpty("Blocks");
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag block = blocks.getCompoundOrEmpty(i);
            BlockPos pos = BlockPos.of(block.getLongOr("Pos", 0L));
            block.read("State", BlockState.CODEC).ifPresent(state -> setBlock(pos, state, Block.UPDATE_ALL));
            BlockEntity be = blockEntities.get(pos);
            if (be != null) be.loadCustomOnly(block.getCompoundOrEmpty("BlockEntity"), registryAccess());
        }
        ListTag saved = tag.getListOrEmpty("Entities");
        for (int i = 0; i < saved.size(); i++) {
            CompoundTag entity = saved.getCompoundOrEmpty(i);
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.tryParse(entity.getStringOr("id", "")));
            Entity e = type == null ? null : type.create(this, EntitySpawnReason.LOAD);
            if (e == null) continue;
            e.load(new ValueInput(entity));
            addFreshEntity(e);
        }
    }

    /**
     * No heightmaps are kept: the column is scanned down from grass level or the highest y ever
     * set in it, which never lowers when that block is later removed.
     */
    public int getHeight(Heightmap.Types type, int x, int z) {
        int top = Math.max(GRASS_Y, columnTops.getOrDefault(ChunkPos.pack(x, z), GRASS_Y));
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, top, z);
        for (int y = top; y >= MIN_Y; y--) {
            if (type.isOpaque().test(getBlockState(pos.setY(y)))) return y + 1;
        }
        return MIN_Y;
    }

    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    /**
     * Only each block's shape bounds are tested, so a stair counts as its whole box; entities and
     * the world border, which Minecraft also checks, are not.
     */
    public boolean noCollision(Entity entity, AABB box) {
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++) {
            for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++) {
                for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = getBlockState(pos);
                    if (!state.blocksMotion()) continue;
                    VoxelShape shape = state.getShape(this, pos);
                    if (!shape.isEmpty() && shape.bounds().move(x, y, z).intersects(box)) return false;
                }
            }
        }
        return true;
    }

    /** Walks the ray block by block and stops at the first block whose shape it crosses. */
    public BlockHitResult clip(ClipContext context) {
        // Each shape counts as its bounding box and any fluid as a full cube, where Minecraft
        // tests exact shapes and fluid heights; the walk also gives up after 1024 blocks.
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        Vec3 ray = to.subtract(from);
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int endX = (int) Math.floor(to.x), endY = (int) Math.floor(to.y), endZ = (int) Math.floor(to.z);
        int stepX = (int) Math.signum(ray.x), stepY = (int) Math.signum(ray.y), stepZ = (int) Math.signum(ray.z);
        double deltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1.0 / ray.x);
        double deltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1.0 / ray.y);
        double deltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1.0 / ray.z);
        double nextX = stepX == 0 ? Double.MAX_VALUE : deltaX * (stepX > 0 ? x + 1 - from.x : from.x - x);
        double nextY = stepY == 0 ? Double.MAX_VALUE : deltaY * (stepY > 0 ? y + 1 - from.y : from.y - y);
        double nextZ = stepZ == 0 ? Double.MAX_VALUE : deltaZ * (stepZ > 0 ? z + 1 - from.z : from.z - z);
        for (int guard = 0; guard < 1024; guard++) {
            BlockHitResult hit = clipBlock(context, new BlockPos(x, y, z), from, ray);
            if (hit != null) return hit;
            if (x == endX && y == endY && z == endZ) break;
            if (nextX <= nextY && nextX <= nextZ) {
                if (nextX > 1.0) break;
                x += stepX;
                nextX += deltaX;
            } else if (nextY <= nextZ) {
                if (nextY > 1.0) break;
                y += stepY;
                nextY += deltaY;
            } else {
                if (nextZ > 1.0) break;
                z += stepZ;
                nextZ += deltaZ;
            }
        }
        Direction facing = nearest(-ray.x, -ray.y, -ray.z);
        return BlockHitResult.miss(to, facing, BlockPos.containing(to.x, to.y, to.z));
    }

    private BlockHitResult clipBlock(ClipContext context, BlockPos pos, Vec3 from, Vec3 ray) {
        BlockState state = getBlockState(pos);
        AABB box = null;
        if (context.fluid() == ClipContext.Fluid.ANY && !state.getFluidState().isEmpty()) {
            box = new AABB(0, 0, 0, 1, 1, 1);
        } else if (context.block() == ClipContext.Block.OUTLINE || state.blocksMotion()) {
            VoxelShape shape = state.getShape(this, pos);
            if (!shape.isEmpty()) box = shape.bounds();
        }
        if (box == null) return null;
        box = box.move(pos.getX(), pos.getY(), pos.getZ());
        double tMin = 0.0, tMax = 1.0;
        Direction face = null;
        double[] o = {from.x, from.y, from.z};
        double[] d = {ray.x, ray.y, ray.z};
        double[] lo = {box.minX, box.minY, box.minZ};
        double[] hi = {box.maxX, box.maxY, box.maxZ};
        Direction[][] faces = {{Direction.WEST, Direction.EAST}, {Direction.DOWN, Direction.UP}, {Direction.NORTH, Direction.SOUTH}};
        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(d[axis]) < 1.0E-9) {
                if (o[axis] < lo[axis] || o[axis] > hi[axis]) return null;
                continue;
            }
            double t1 = (lo[axis] - o[axis]) / d[axis];
            double t2 = (hi[axis] - o[axis]) / d[axis];
            Direction enter = d[axis] > 0 ? faces[axis][0] : faces[axis][1];
            if (t1 > t2) {
                double t = t1;
                t1 = t2;
                t2 = t;
            }
            if (t1 > tMin) {
                tMin = t1;
                face = enter;
            }
            tMax = Math.min(tMax, t2);
            if (tMin > tMax) return null;
        }
        Vec3 at = from.add(ray.scale(tMin));
        return new BlockHitResult(at, face != null ? face : nearest(-ray.x, -ray.y, -ray.z), pos, face == null);
    }

    private static Direction nearest(double x, double y, double z) {
        double ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z);
        if (ax >= ay && ax >= az) return x > 0 ? Direction.EAST : Direction.WEST;
        if (ay >= az) return y > 0 ? Direction.UP : Direction.DOWN;
        return z > 0 ? Direction.SOUTH : Direction.NORTH;
    }

    /** The loader's part, set by the launcher: told of each entity joining (false refuses it) or leaving a level. */
    public static BiPredicate<Entity, Level> onJoin = (entity, level) -> true;
    public static BiConsumer<Entity, Level> onLeave = (entity, level) -> { };

    /** Puts the entity into this level; false when an entity with its UUID is already here, or the loader refuses it. */
    public boolean addFreshEntity(Entity entity) {
        for (Entity e : entities) {
            if (e != entity && !e.isRemoved() && e.level() == this && e.getUUID().equals(entity.getUUID())) return false;
        }
        if (entity.level() == this && entities.contains(entity)) return false;
        // An entity back from another level may still stand in this list until the next tick.
        entities.remove(entity);
        entity.setLevel(this);
        if (!onJoin.test(entity, this)) return false;
        entities.add(entity);
        return true;
    }

    public List<Entity> getAllEntities() {
        return List.copyOf(entities);
    }

    /** Ticks every entity once, then drops those removed or gone to another level. */
    protected void tickEntities() {
        for (Entity e : List.copyOf(entities)) {
            if (!e.isRemoved() && e.level() == this) e.tick();
        }
        entities.removeIf(e -> {
            boolean gone = e.isRemoved() || e.level() != this;
            if (gone) onLeave.accept(e, this);
            return gone;
        });
    }

    public Entity getEntity(UUID uuid) {
        for (Entity e : entities) {
            if (!e.isRemoved() && e.getUUID().equals(uuid)) return e;
        }
        return null;
    }

    public Player getPlayerByUUID(UUID uuid) {
        for (Player p : players()) {
            if (p.getUUID().equals(uuid)) return p;
        }
        return null;
    }

    /** The nearest player within the distance (any distance when it is negative), or null. */
    public Player getNearestPlayer(Entity from, double maxDistance) {
        Player best = null;
        double bestSq = Double.MAX_VALUE;
        for (Player p : players()) {
            if (p.isRemoved() || p.isSpectator()) continue;
            double d = p.distanceToSqr(from.getX(), from.getY(), from.getZ());
            if ((maxDistance < 0 || d < maxDistance * maxDistance) && d < bestSq) {
                best = p;
                bestSq = d;
            }
        }
        return best;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) {
            if (type.isInstance(e) && !e.isRemoved() && e.getBoundingBox().intersects(box)) {
                T t = type.cast(e);
                if (filter.test(t)) out.add(t);
            }
        }
        return out;
    }

    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) {
            T t = test.tryCast(e);
            if (t != null && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(t)) out.add(t);
        }
        return out;
    }

    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    /** Sounds are printed, not played; the server prints them, once. */
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
                          float volume, float pitch) {
        if (!clientSide) {
            System.out.println("[sound] " + sound.location() + " at " + format(x, y, z));
        }
    }

    protected static String format(double x, double y, double z) {
        return String.format(Locale.ROOT, "%.1f %.1f %.1f", x, y, z);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dimension.identifier() + "]";
    }
}
