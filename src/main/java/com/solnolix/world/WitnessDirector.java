package com.solnolix.world;

import com.solnolix.entity.doll.DollEntity;
import com.solnolix.memory.MemoryCategory;
import com.solnolix.memory.MemoryManager;
import com.solnolix.persistence.EclipseSavedData;
import com.solnolix.registry.EclipseItems;
import com.solnolix.util.EclipseLog;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Her eyes, given to memory. Server-side and tick-driven — never mutates a player's
 * state directly; it only ever calls {@link MemoryManager#record}.
 *
 * <h2>Why "sees" is specifically the doll</h2>
 *
 * Every hook here early-returns unless the actor currently has the {@code doll} item
 * anywhere in their inventory, or a manifested (non-apparition) {@code DollEntity} bound
 * to them within {@code SIGHT_RANGE}. A player who has no doll in play never awakens
 * this system, because she has no eyes on them.
 */
public final class WitnessDirector {

    /** How far she can plausibly be "looking". */
    private static final double SIGHT_RANGE = 48.0D;
    /** Recompute sight at most this often (2s) — placement events fire every few ticks while building. */
    private static final long SIGHT_CACHE_TICKS = 40L;

    /** A build site's cluster boundary — blocks further than this away start a new one. */
    private static final double WORKSITE_RANGE = 24.0D;
    /** ~1 minute of building with no new blocks near the cluster = the build is done. */
    private static final long WORKSITE_QUIET_TICKS = 20L * 60L;
    /**
     * A committed worksite needs at least this many blocks to be remembered; at BUILT_GRAND or
     * more it becomes the "_grand" variant with a heavier weight.
     */
    private static final int BUILT_SMALL = 24;
    private static final int BUILT_GRAND = 96;
    /** Force-commit a still-growing worksite this large. */
    private static final int WORKSITE_COMMIT_CAP = 512;
    /**
     * Horizontal margin around the footprint searched for water; also widens the chunk check so
     * every sampled cell lies in a loaded chunk.
     */
    private static final int WATER_REACH = 4;
    /** minY floor at or above which the overworld build counts as "up high". */
    private static final int HIGH_Y = 100;
    /** Interior opening this fraction roofed-over on middle .. +8 sampled cells = shelter. */
    private static final double SHELTER_ROOF_FRACTION = 0.6D;
    private static final int SHELTER_ROOF_SCAN = 8;
    /** Sample at most this many interior cells per axis (cheap even for large footprints). */
    private static final int SHELTER_SAMPLE_GRID = 8;

    private static final int DEEP_STONE_A_DAY = 64;
    /** Stone generates at any altitude, so y decides what counts as deep. */
    private static final int DEEP_Y = 48;
    private static final int IRON_A_DAY = 8;
    private static final int GOLD_A_DAY = 3;
    private static final int DIAMONDS_A_DAY = 1;
    private static final int HARVEST_A_DAY = 12;
    private static final int PLANTED_A_DAY = 8;
    private static final int HOSTILES_A_DAY = 5;

    /** Coarse material bucket for the dominant block type inside a worksite — never exact blocks. */
    public enum Material { WOOD, STONE, EARTH, MIXED }

    /** Live build site the player is currently working on. Never persisted — flushed on commit. */
    private static final class Worksite {
        BlockPos anchor;
        long lastPlacedTick;
        int total;
        final EnumMap<Material, Integer> byMaterial = new EnumMap<>(Material.class);
        /** Cluster bounds, grown as blocks are added. */
        int minX, minY, minZ, maxX, maxY, maxZ;
        /** Dimension the cluster was built in — a placement in another dimension ends the cluster. */
        ResourceKey<Level> dimension;

        void cover(BlockPos pos) {
            if (total == 0) {
                minX = maxX = pos.getX();
                minY = maxY = pos.getY();
                minZ = maxZ = pos.getZ();
                return;
            }
            minX = Math.min(minX, pos.getX());
            maxX = Math.max(maxX, pos.getX());
            minY = Math.min(minY, pos.getY());
            maxY = Math.max(maxY, pos.getY());
            minZ = Math.min(minZ, pos.getZ());
            maxZ = Math.max(maxZ, pos.getZ());
        }
    }

    /** Per-day counters. Not persisted — dropped on logout. */
    private static final class Daily {
        long day = -1L;
        int deepStone, iron, gold, diamonds, harvested, planted, hostiles;
    }

    private final Map<UUID, Worksite> worksites = new HashMap<>();
    private final Map<UUID, Daily> daily = new HashMap<>();
    private final Map<UUID, Boolean> sheSees = new HashMap<>();
    private final Map<UUID, Long> nextSightCheck = new HashMap<>();

    public void onBlockPlaced(ServerPlayer player, BlockPos pos, BlockState state) {
        if (!sees(player)) {
            return;
        }
        UUID id = player.getUUID();
        long now = player.level().getGameTime();

        Worksite site = worksites.get(id);
        // A placement outside WORKSITE_RANGE of the first block, not of the current bounds, starts
        // a new cluster, so sprawling builds split relative to their anchor.
        if (site != null && (!pos.closerThan(site.anchor, WORKSITE_RANGE)
                || !player.level().dimension().equals(site.dimension))) {
            // Another building, far away or another dimension — the old one is finished.
            commitWorksite(player, site);
            site = null;
        }
        if (site == null) {
            site = new Worksite();
            site.anchor = pos.immutable();
            site.dimension = player.level().dimension();
            worksites.put(id, site);
        }
        // The quiet timer restarts on every placement counted here, so continuous building never
        // ends by quiet.
        site.lastPlacedTick = now;
        site.cover(pos);
        site.total++;
        site.byMaterial.merge(categoryOf(state), 1, Integer::sum);
        // Committed as a whole and removed, so the next placement nearby starts a fresh worksite
        // and can be remembered again.
        if (site.total >= WORKSITE_COMMIT_CAP) {
            commitWorksite(player, site);
            worksites.remove(id);
        }

        // Planting is counted independently of the worksite and even when the worksite was just
        // committed.
        if (state.getBlock() instanceof CropBlock || state.is(BlockTags.SAPLINGS)) {
            Daily counts = dailyFor(player);
            // Fires only on the eighth planting of the day; later plantings keep counting but
            // never record again until the day changes.
            if (++counts.planted == PLANTED_A_DAY) {
                record(player, "planted_things", MemoryCategory.TEMPORARY, 1.0);
            }
        }
    }

    public void onBlockBreak(ServerPlayer player, BlockPos pos, BlockState state) {
        if (!sees(player)) {
            return;
        }
        Daily counts = dailyFor(player);
        // Deep stone needs both y below DEEP_Y and a stone-like block; ore counters below are
        // independent and may count the same break.
        if (pos.getY() < DEEP_Y
                && (state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(Blocks.DEEPSLATE))) {
            if (++counts.deepStone == DEEP_STONE_A_DAY) {
                record(player, "mined_the_deep", MemoryCategory.TEMPORARY, 1.0);
            }
        }
        if (state.is(BlockTags.IRON_ORES) && ++counts.iron == IRON_A_DAY) {
            record(player, "found_iron", MemoryCategory.TEMPORARY, 1.0);
        }
        if (state.is(BlockTags.GOLD_ORES) && ++counts.gold == GOLD_A_DAY) {
            record(player, "found_gold", MemoryCategory.TEMPORARY, 1.0);
        }
        if (state.is(BlockTags.DIAMOND_ORES) && ++counts.diamonds == DIAMONDS_A_DAY) {
            record(player, "found_diamonds", MemoryCategory.IMPORTANT, 1.2);
        }
        // Only fully grown crops count as a harvest, so breaking young crops never advances the
        // counter.
        if (state.getBlock() instanceof CropBlock crop && crop.isMaxAge(state)) {
            if (++counts.harvested == HARVEST_A_DAY) {
                record(player, "harvested_crops", MemoryCategory.TEMPORARY, 1.0);
            }
        }
    }

    /** Counts hostile kills; doll kills are never counted. */
    public void onPlayerKilledEntity(ServerPlayer player, LivingEntity victim) {
        // Cheap type checks come before sees so kills of non-hostiles never trigger a sight
        // computation.
        if (!(victim instanceof Enemy)) {
            return;
        }
        if (victim instanceof DollEntity) {
            return;
        }
        if (!sees(player)) {
            return;
        }
        Daily counts = dailyFor(player);
        if (++counts.hostiles == HOSTILES_A_DAY) {
            record(player, "fought_the_night", MemoryCategory.TEMPORARY, 1.0);
        }
    }

    /** Ends a build site by quiet, the same way it ends by blocks being far away or too many placed. */
    public void onPlayerTick(ServerPlayer player) {
        Worksite site = worksites.get(player.getUUID());
        // Strictly more than WORKSITE_QUIET_TICKS since the last placement ends the build.
        if (site != null && player.level().getGameTime() - site.lastPlacedTick > WORKSITE_QUIET_TICKS) {
            commitWorksite(player, site);
            worksites.remove(player.getUUID());
        }
    }

    /** An in-flight build is committed now rather than lost; all cached state for the player is dropped. */
    public void onLogout(ServerPlayer player) {
        UUID id = player.getUUID();
        // Removed before committing so the worksite is committed only once even if record leads
        // back here.
        Worksite site = worksites.remove(id);
        if (site != null) {
            commitWorksite(player, site);
        }
        daily.remove(id);
        sheSees.remove(id);
        nextSightCheck.remove(id);
    }

    private void commitWorksite(ServerPlayer player, Worksite site) {
        // Builds under BUILT_SMALL blocks leave no memory at all, including the water, height and
        // shelter checks below.
        if (site.total < BUILT_SMALL) {
            return;
        }
        Material top = Material.MIXED;
        int topCount = 0;
        int catCount = 0;
        // EnumMap iterates in declaration order, so on a tie the earlier material (WOOD before
        // STONE before EARTH) wins.
        for (var e : site.byMaterial.entrySet()) {
            if (e.getValue() > 0) {
                catCount++;
            }
            if (e.getValue() > topCount) {
                topCount = e.getValue();
                top = e.getKey();
            }
        }
        // Two or more rough types and no clear winner = a mix, not a wood hall.
        if (catCount > 1 && topCount * 2 < site.total) {
            top = Material.MIXED;
        }
        boolean grand = site.total >= BUILT_GRAND;
        String id = "built_" + top.name().toLowerCase(Locale.ROOT)
                + (grand ? "_grand" : "_small");
        record(player, id, MemoryCategory.IMPORTANT, grand ? 1.6 : 1.0);
        EclipseLog.mind("[witness] she watched {} build: {} blocks, {} -> {}",
                player.getName().getString(), site.total, top, id);

        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        // Geometry questions cost block reads on the server thread — only at commit, and only if
        // every chunk under the sampled footprint is loaded (never force-load one just to count).
        if (!level.dimension().equals(site.dimension) || !chunksLoaded(level, site)) {
            return;
        }
        if (nearWater(level, site)) {
            record(player, "built_by_water", MemoryCategory.IMPORTANT, 1.0);
            EclipseLog.mind("[witness] ...and it stands by the water");
        }
        // Uses the lowest block of the build, so any part of the build dipping below HIGH_Y
        // disqualifies it.
        if (site.minY >= HIGH_Y && level.dimension().equals(Level.OVERWORLD)) {
            record(player, "built_up_high", MemoryCategory.IMPORTANT, 1.0);
            EclipseLog.mind("[witness] ...and it stands up high (minY {})", site.minY);
        }
        if (isShelter(level, site)) {
            record(player, "built_a_shelter", MemoryCategory.IMPORTANT, 1.2);
            EclipseLog.mind("[witness] ...and it is a real shelter — a roof he can be under");
        }
    }

    private static boolean chunksLoaded(ServerLevel level, Worksite site) {
        // Shifting by 4 turns block coordinates into chunk coordinates; arithmetic shift floors
        // negatives, so -1 maps to chunk -1, not 0.
        int minCx = (site.minX - WATER_REACH) >> 4;
        int maxCx = (site.maxX + WATER_REACH) >> 4;
        int minCz = (site.minZ - WATER_REACH) >> 4;
        int maxCz = (site.maxZ + WATER_REACH) >> 4;
        // Only the four corner chunks are tested, which covers the whole rectangle only while it
        // spans at most two chunks per axis.
        return level.getChunkSource().hasChunk(minCx, minCz)
                && level.getChunkSource().hasChunk(maxCx, maxCz)
                && level.getChunkSource().hasChunk(minCx, maxCz)
                && level.getChunkSource().hasChunk(maxCx, minCz);
    }

    /** Water in any cell within WATER_REACH horizontally of the footprint's perimeter, sampled
     *  coarsely along each wall. */
    private static boolean nearWater(ServerLevel level, Worksite site) {
        // Wall sampling stride: one cell per twelve blocks of the longer side, clamped to
        // 1..WATER_REACH, e.g. a 36-wide site steps by 3.
        int along = Math.min(WATER_REACH, Math.max(1,
                Math.max(site.maxX - site.minX, site.maxZ - site.minZ) / 12));
        // The x walls cover the full z range including the corner margins; the z walls below skip
        // the corner columns those already visited.
        for (int z = site.minZ - WATER_REACH; z <= site.maxZ + WATER_REACH; z += along) {
            for (int x = site.minX - WATER_REACH; x <= site.minX; x++) {
                if (waterAt(level, x, site.minY, z)) {
                    return true;
                }
            }
            for (int x = site.maxX; x <= site.maxX + WATER_REACH; x++) {
                if (waterAt(level, x, site.minY, z)) {
                    return true;
                }
            }
        }
        for (int x = site.minX + 1; x <= site.maxX - 1; x += along) {
            for (int z = site.minZ - WATER_REACH; z <= site.minZ; z++) {
                if (waterAt(level, x, site.minY, z)) {
                    return true;
                }
            }
            for (int z = site.maxZ; z <= site.maxZ + WATER_REACH; z++) {
                if (waterAt(level, x, site.minY, z)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Checks a vertical band of one block above and below, not just one layer. */
    private static boolean waterAt(ServerLevel level, int x, int y, int z) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Checks minY - 1 through minY + 1, so water one block below the floor level still counts.
        for (int dy = -1; dy <= 1; dy++) {
            p.set(x, y + dy, z);
            if (level.getFluidState(p).is(FluidTags.WATER)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A shelter is "something he can be under": at least 3 blocks tall, and at least
     * {@link #SHELTER_ROOF_FRACTION} of sampled interior cells have air followed by a solid
     * block within middle .. +{@link #SHELTER_ROOF_SCAN}.
     */
    private static boolean isShelter(ServerLevel level, Worksite site) {
        // Needs maxY - minY of at least 2, i.e. three layers of blocks.
        if (site.maxY - site.minY < 2) {
            return false;
        }
        // Needs at least one interior column on each axis, since sampling excludes the outer
        // walls.
        if (site.maxX - site.minX < 2 || site.maxZ - site.minZ < 2) {
            return false; // closet with nothing inside it
        }
        int midY = (site.minY + site.maxY) / 2;
        // Interior step so about SHELTER_SAMPLE_GRID samples per axis, e.g. interior width 40
        // gives step 5; narrow interiors step by 1.
        int stepX = Math.max(1, (site.maxX - 1 - (site.minX + 1)) / SHELTER_SAMPLE_GRID);
        int stepZ = Math.max(1, (site.maxZ - 1 - (site.minZ + 1)) / SHELTER_SAMPLE_GRID);
        int sampled = 0;
        int roofed = 0;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = site.minX + 1; x <= site.maxX - 1; x += stepX) {
            for (int z = site.minZ + 1; z <= site.maxZ - 1; z += stepZ) {
                sampled++;
                boolean sawAir = false;
                // A cell is roofed only if air is found first and then a non-air block within the
                // scan; a solid block at midY before any air does not count.
                for (int y = midY; y <= midY + SHELTER_ROOF_SCAN; y++) {
                    p.set(x, y, z);
                    if (level.getBlockState(p).isAir()) {
                        sawAir = true;
                    } else if (sawAir) {
                        roofed++;
                        break;
                    }
                }
            }
        }
        // Example: 64 samples need 38.4, so 39 roofed cells.
        return sampled > 0 && roofed >= sampled * SHELTER_ROOF_FRACTION;
    }

    /** Records one memory, stamped with the player's current day. */
    private void record(ServerPlayer player, String id, MemoryCategory category, double weight) {
        EclipseSavedData data = EclipseSavedData.get(player);
        // A day is 24000 ticks; taking the larger of the overworld clock and this level's game
        // time keeps the day from stepping backwards, e.g. 50000 / 24000 = day 2.
        long day = Math.max(player.level().getOverworldClockTime(), player.level().getGameTime()) / 24000L;
        MemoryManager.record(player, data, id, category,
                "memory.solnolix." + id, day, weight);
    }

    private boolean sees(ServerPlayer player) {
        UUID id = player.getUUID();
        long now = player.level().getGameTime();
        Long due = nextSightCheck.get(id);
        // While cached, the answer can be up to SIGHT_CACHE_TICKS old, so picking up or dropping
        // the doll takes effect within two seconds.
        if (due == null || now >= due) {
            nextSightCheck.put(id, now + SIGHT_CACHE_TICKS);
            sheSees.put(id, computeSees(player));
        }
        return sheSees.getOrDefault(id, false);
    }

    private static boolean computeSees(ServerPlayer player) {
        // Carrying the doll counts regardless of any DollEntity nearby.
        if (player.getInventory().hasAnyMatching(s -> s.is(EclipseItems.DOLL.get()))) {
            return true;
        }
        if (!(player.level() instanceof ServerLevel level)) {
            return false;
        }
        // The search box is the player's box grown by SIGHT_RANGE on every side, a cube, not a
        // sphere.
        for (DollEntity d : level.getEntitiesOfClass(DollEntity.class,
                player.getBoundingBox().inflate(SIGHT_RANGE))) {
            // Only a manifested doll bound to this player counts; an apparition is not hers yet.
            if (!d.isApparition() && player.getUUID().equals(d.getOwnerId())) {
                return true;
            }
        }
        return false;
    }

    private Daily dailyFor(ServerPlayer player) {
        Daily counts = daily.computeIfAbsent(player.getUUID(), k -> new Daily());
        // Same day formula as record, so counters reset exactly when memories start carrying the
        // next day's stamp; a counter that reaches its threshold fires once per day because the
        // checks use == rather than >=.
        long today = Math.max(player.level().getOverworldClockTime(), player.level().getGameTime()) / 24000L;
        if (counts.day != today) {
            counts.day = today;
            counts.deepStone = counts.iron = counts.gold = counts.diamonds = counts.harvested = counts.planted = counts.hostiles = 0;
        }
        return counts;
    }

    private static Material categoryOf(BlockState state) {
        if (state.is(BlockTags.LOGS) || state.is(BlockTags.PLANKS) || state.is(BlockTags.WOODEN_FENCES)
                || state.is(BlockTags.WOODEN_STAIRS) || state.is(BlockTags.WOODEN_SLABS)
                || state.is(BlockTags.WOODEN_DOORS) || state.is(BlockTags.WOODEN_TRAPDOORS)) {
            return Material.WOOD;
        }
        if (state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(BlockTags.STONE_BRICKS)
                || state.is(Blocks.COBBLESTONE) || state.is(Blocks.COBBLED_DEEPSLATE)
                || state.is(Blocks.STONE_BRICK_STAIRS) || state.is(Blocks.COBBLESTONE_STAIRS)
                || state.is(Blocks.COBBLESTONE_SLAB) || state.is(Blocks.STONE_BRICK_SLAB)
                || state.is(Blocks.COBBLESTONE_WALL) || state.is(Blocks.SANDSTONE)) {
            return Material.STONE;
        }
        if (state.is(BlockTags.DIRT) || state.is(Blocks.SAND)
                || state.is(Blocks.GRAVEL) || state.is(Blocks.CLAY)) {
            return Material.EARTH;
        }
        return Material.MIXED;
    }
}
