package com.solnolix.world;

import com.solnolix.persistence.EclipseSavedData;
import com.solnolix.registry.EclipseBlocks;
import com.solnolix.util.EclipseLog;

import java.lang.ref.WeakReference;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * THE SILENT GROVE.
 *
 * Once a player has read enough stones and walks near a spot derived from the world seed in the
 * Forgotten Forest, a small clearing surfaces there: a resurfaced disc of ground, a 3x3 stone dais
 * with a sewing table, and two lantern-topped stumps.
 *
 * The grove is deterministic: seeded from the world seed, searched outward in rings for dry land,
 * and moved aside when the spot already holds a player build. It is built once per server run; an
 * existing sewing table at the spot counts as already built.
 */
public final class SilentGroveDirector {

    private static final long GROVE_SALT = 0x51E7_C0DE;
    private static final int CHECK_INTERVAL_TICKS = 40;
    private static final int STONES_REQUIRED = 4;
    private static final double BUILD_RANGE = 80.0;   // build only when the player is near
    private static final int CLEAR_RADIUS = 7;
    private static final int CLEAR_HEIGHT = 9;
    private static final int DRY_SEARCH_RADIUS = 48;
    private static final int ISLAND_DEPTH_LIMIT = 32;
    private static final int BUILD_SEARCH_RINGS = 6;
    private static final int BUILD_SEARCH_STRIDE = 8;
    // Indexed by octant of the math angle: east=0°, turning toward +z (south)
    private static final String[] COMPASS = {"east", "southeast", "south", "southwest", "west", "northwest", "north",
            "northeast"};

    /**
     * Weak, so a stopped server can be collected. A new server object never matches, so each
     * server run checks the grove again.
     */
    private WeakReference<MinecraftServer> verifiedFor = new WeakReference<>(null);

    /** The grove's deterministic surface position for a world — by seed, not by chance. Always the
     *  same spot for every player on that world. */
    public static BlockPos grovePos(MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        // The fixed salt gives the grove its own Random stream from the world seed, so one seed
        // always yields the same spot.
        Random rand = new Random(overworld.getSeed() ^ GROVE_SALT);
        // The angle is uniform over [0, 2π) and the distance is 300 to 449 blocks from the spawn
        // point, e.g. 300 + 87 = 387.
        double angle = rand.nextDouble() * Math.PI * 2;
        int distance = 300 + rand.nextInt(150);
        BlockPos spawn = overworld.getRespawnData().pos();
        int x = spawn.getX() + Mth.floor(Math.cos(angle) * distance);
        int z = spawn.getZ() + Mth.floor(Math.sin(angle) * distance);
        return new BlockPos(x, 0, z); // y resolved to the ground when built
    }

    /** A rough hint toward the grove: one of eight compass directions and the distance rounded to
     *  50 steps (at least 50). */
    public static String directionHint(ServerPlayer player) {
        BlockPos grove = grovePos(player.level().getServer());
        double dx = grove.getX() + 0.5 - player.getX();
        double dz = grove.getZ() + 0.5 - player.getZ();
        // Rounds to the nearest 50: 137 blocks gives round(2.74) * 50 = 150. Anything under 25
        // rounds to 0 and is raised to 50.
        long steps = Math.max(50L, Math.round(Math.sqrt(dx * dx + dz * dz) / 50.0) * 50L);
        // atan2(dz, dx) puts east at 0° and south (+z) at +90°, so 45° gives octant 1,
        // "southeast". -180° gives -4, and floorMod maps that to 4, "west".
        int octant = (int) Math.round(Math.toDegrees(Math.atan2(dz, dx)) / 45.0);
        return "Walk " + COMPASS[Math.floorMod(octant, COMPASS.length)] + ", about " + steps + " steps.";
    }

    public void tick(ServerPlayer player) {
        ServerLevel level = player.level();
        // Game time is shared, so every player's check lands on the same tick, once every 40 ticks
        // (2 s at 20 tps).
        if (level.getGameTime() % CHECK_INTERVAL_TICKS != 0) return;
        if (!level.dimension().equals(EclipseDimensions.FORGOTTEN_FOREST)) return;
        // After the grove is built or found for this server, the rest of the check is skipped.
        if (verifiedFor.get() == level.getServer()) return;
        if (EclipseSavedData.get(player).state(player).stonesReadCount() < STONES_REQUIRED) return;
        BlockPos seed = grovePos(level.getServer());
        double dx = seed.getX() + 0.5 - player.getX();
        double dz = seed.getZ() + 0.5 - player.getZ();
        // Squared distances avoid a sqrt. This is a horizontal 80-block radius around the seed
        // column.
        if (dx * dx + dz * dz > BUILD_RANGE * BUILD_RANGE) return; // only materialise when reachable

        // Settle onto a dry footprint, then slide clear of any player build found there.
        BlockPos dry = resolveGroveCenter(level, seed);
        // A table already at the dry footprint means an earlier run built here; only mark the
        // grove as verified.
        if (shrinePlaced(level, dry)) { verifiedFor = new WeakReference<>(level.getServer()); return; }
        BlockPos grove = avoidPlayerWork(level, dry);
        // An earlier run may have slid to this same spot, so it is checked again before building.
        if (!grove.equals(dry) && shrinePlaced(level, grove)) {
            verifiedFor = new WeakReference<>(level.getServer());
            return;
        }
        build(level, grove);
        verifiedFor = new WeakReference<>(level.getServer());
        EclipseLog.mind("[grove] the Silent Grove surfaced at {}, {} for {}{}", grove.getX(), grove.getZ(),
                player.getName().getString(), grove.equals(dry) ? "" : " (slid clear of somebody's build)");
    }

    // ----------------------------------------------------------------------------------------------------------- placement

    /** Searches rings outward from the dry footprint for a dry clearing no player has built in.
     *  Falls back to the dry footprint itself when every candidate is taken. */
    private static BlockPos avoidPlayerWork(ServerLevel level, BlockPos dry) {
        // The common case needs no ring search.
        if (!discLooksBuilt(level, dry)) return dry;
        for (int ring = 1; ring <= BUILD_SEARCH_RINGS; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    // Keeps only the shell of the square. Ring r has 8r candidates at an 8-block
                    // stride, so ring 6 reaches 48 blocks out along each axis.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                    int x = dry.getX() + dx * BUILD_SEARCH_STRIDE, z = dry.getZ() + dz * BUILD_SEARCH_STRIDE;
                    if (!daisFootprintDry(level, x, z)) continue;
                    BlockPos cand = new BlockPos(x, 0, z);
                    if (!discLooksBuilt(level, cand)) return cand;
                }
            }
        }
        return dry; // every candidate is built on — keep the dry footprint
    }

    /**
     * Samples every second column inside radius 7 (x²+z² ≤ 49) and every second block from the
     * ground up to 9 above it. This matches the area that build() clears and resurfaces.
     */
    private static boolean discLooksBuilt(ServerLevel level, BlockPos centre) {
        for (int dx = -CLEAR_RADIUS; dx <= CLEAR_RADIUS; dx += 2) {
            for (int dz = -CLEAR_RADIUS; dz <= CLEAR_RADIUS; dz += 2) {
                if (dx * dx + dz * dz > CLEAR_RADIUS * CLEAR_RADIUS) continue;
                int x = centre.getX() + dx, z = centre.getZ() + dz;
                int gy = groundYAt(level, x, z);
                for (int dy = 0; dy <= CLEAR_HEIGHT; dy += 2) {
                    if (BuiltHeuristic.looksBuilt(level.getBlockState(new BlockPos(x, gy + dy, z)))) return true;
                }
            }
        }
        return false;
    }

    /** Has the shrine already surfaced at this centre? The build places a sewing table at the centre,
     *  so finding one in the column near the surface is the "already built here" test. */
    private static boolean shrinePlaced(ServerLevel level, BlockPos grove) {
        int x = grove.getX(), z = grove.getZ();
        // The window spans 12 below to 4 above, so the table is still found after the dais, fill
        // and clearing have changed what groundYAt reads for this column.
        int surface = groundYAt(level, x, z) + 1;
        for (int y = surface - 12; y <= surface + 4; y++) {
            if (level.getBlockState(new BlockPos(x, y, z)).is(EclipseBlocks.SEWING_TABLE.get())) return true;
        }
        return false;
    }

    // ----------------------------------------------------------------------------------------------------------- the build

    /** The topmost ground block of a column: the first fluid or solid block below the heightmap,
     *  looking past air, logs, leaves, saplings and replaceable blocks. */
    private static int groundYAt(ServerLevel level, int x, int z) {
        // Starts at the topmost motion-blocking, non-leaf block. Water stops the descent because
        // its fluid state is not empty. A column with nothing solid ends at the minimum build
        // height.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(x, y, z);
        while (y > level.getMinY()) {
            BlockState st = level.getBlockState(cursor.setY(y));
            if (st.getFluidState().isEmpty() && (st.isAir() || st.is(BlockTags.LOGS) || st.is(BlockTags.LEAVES)
                    || st.is(BlockTags.SAPLINGS) || st.canBeReplaced())) { y--; } else break;
        }
        return y;
    }

    /** Searches rings outward from the deterministic seed for a 3x3 footprint of dry, solid ground.
     *  Returns the seed itself if none is found within the search radius. */
    private static BlockPos resolveGroveCenter(ServerLevel level, BlockPos seed) {
        // Ring 0 is the seed itself. The scan order (ring, then dx, then dz) is fixed, so the same
        // terrain always gives the same centre.
        for (int ring = 0; ring <= DRY_SEARCH_RADIUS; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue; // ring shell only
                    int x = seed.getX() + dx, z = seed.getZ() + dz;
                    if (daisFootprintDry(level, x, z)) return new BlockPos(x, 0, z);
                }
            }
        }
        // With no dry footprint the seed is used as it is; build() then fills the dais columns
        // with stone.
        return seed;
    }

    private static boolean daisFootprintDry(ServerLevel level, int cx, int cz) {
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            int x = cx + dx, z = cz + dz, gy = groundYAt(level, x, z);
            BlockPos gp = new BlockPos(x, gy, z);
            // groundYAt can stop on a fluid block, so the fluid check comes first, then the check
            // for solid ground.
            if (!level.getFluidState(gp).isEmpty() || !level.getBlockState(gp).blocksMotion()) return false;
        }
        return true;
    }

    private static void build(ServerLevel level, BlockPos grove) {
        int cx = grove.getX(), cz = grove.getZ();
        // The whole dais is set flat at the centre column's ground height.
        int groundY = groundYAt(level, cx, cz);

        // Clear trees from the air above the grove disc.
        for (int dx = -CLEAR_RADIUS; dx <= CLEAR_RADIUS; dx++) for (int dz = -CLEAR_RADIUS; dz <= CLEAR_RADIUS; dz++) {
            if (dx * dx + dz * dz > CLEAR_RADIUS * CLEAR_RADIUS) continue;
            for (int dy = 1; dy <= CLEAR_HEIGHT; dy++) {
                BlockPos pos = new BlockPos(cx + dx, groundY + dy, cz + dz);
                BlockState st = level.getBlockState(pos);
                if (st.isAir()) continue;
                // Forest-grown logs, leaves and saplings vanish without drops; other logs, leaves
                // and saplings are broken and drop as usual.
                boolean forestGrown = st.is(EclipseBlocks.FORGOTTEN_LOG.get())
                        || st.is(EclipseBlocks.FORGOTTEN_LEAVES.get())
                        || st.is(EclipseBlocks.FORGOTTEN_SAPLING.get());
                // Setting air removes the forest's own growth with no drops. destroyBlock(pos,
                // true) drops items as a normal break.
                if (forestGrown) level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
                else if (st.is(BlockTags.LOGS) || st.is(BlockTags.LEAVES) || st.is(BlockTags.SAPLINGS)) level.destroyBlock(pos, true);
            }
        }

        // Resurface the disc around the dais with a position-seeded mix of grass, dirt and sand.
        for (int dx = -CLEAR_RADIUS; dx <= CLEAR_RADIUS; dx++) for (int dz = -CLEAR_RADIUS; dz <= CLEAR_RADIUS; dz++) {
            if (dx * dx + dz * dz > CLEAR_RADIUS * CLEAR_RADIUS) continue;
            if (Math.abs(dx) <= 1 && Math.abs(dz) <= 1) continue; // centre 3x3 = the dais (below)
            if (isStumpColumn(dx, dz)) continue;                  // stump columns keep their ground
            int x = cx + dx, z = cz + dz;
            int gy = groundYAt(level, x, z);
            BlockPos gp = new BlockPos(x, gy, z);
            BlockState cur = level.getBlockState(gp);
            // Only dry, natural surface is replaced; wet ground and player builds are left alone.
            if (cur.isAir() || !level.getFluidState(gp).isEmpty() || !level.getFluidState(gp.above()).isEmpty() || BuiltHeuristic.looksBuilt(cur)) continue;
            level.setBlockAndUpdate(gp, groundBlockAt(x, z).defaultBlockState());
        }

        // The dais: a 3x3 of Forgotten Stone. Each column is filled down with stone through fluid or
        // non-solid blocks (up to ISLAND_DEPTH_LIMIT deep) so it never hangs over water or air.
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            int x = cx + dx, z = cz + dz;
            // Read before this column is filled or cleared below, so it reflects the original top.
            int localTop = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
            // Fills at most 32 blocks down and never reaches the minimum build height.
            for (int y = groundY - 1; y > groundY - 1 - ISLAND_DEPTH_LIMIT && y > level.getMinY(); y--) {
                BlockPos below = new BlockPos(x, y, z);
                BlockState st = level.getBlockState(below);
                if (st.blocksMotion() && st.getFluidState().isEmpty()) break; // solid floor: done
                level.setBlockAndUpdate(below, EclipseBlocks.FORGOTTEN_STONE.get().defaultBlockState());
            }
            // Clear whatever stands on the dais columns.
            for (int y = groundY + 1; y <= Math.max(localTop, groundY + 2); y++) {
                BlockPos above = new BlockPos(x, y, z);
                if (!level.getBlockState(above).isAir()) level.destroyBlock(above, true);
            }
            // Placed after the clearing, so the top stone replaces whatever ground or fluid was
            // there.
            level.setBlockAndUpdate(new BlockPos(x, groundY, z), EclipseBlocks.FORGOTTEN_STONE.get().defaultBlockState());
        }

        // shrinePlaced() looks for this table, so it must stay at the centre column.
        level.setBlockAndUpdate(new BlockPos(cx, groundY + 1, cz), EclipseBlocks.SEWING_TABLE.get().defaultBlockState());

        // Two lantern stumps on opposite diagonals of the table.
        placeStump(level, cx + 3, cz - 3);
        placeStump(level, cx - 3, cz + 3);
    }

    private static boolean isStumpColumn(int dx, int dz) {
        // Must match the offsets passed to placeStump() in build().
        return dx == 3 && dz == -3 || dx == -3 && dz == 3;
    }

    /** A stump: two Forgotten logs with a lantern on top, placed only on dry, solid ground. */
    private static void placeStump(ServerLevel level, int x, int z) {
        int gy = groundYAt(level, x, z);
        BlockPos base = new BlockPos(x, gy + 1, z);
        BlockState support = level.getBlockState(base.below());
        if (!support.getFluidState().isEmpty() || !support.blocksMotion()) return;
        level.setBlockAndUpdate(base, EclipseBlocks.FORGOTTEN_LOG.get().defaultBlockState());
        level.setBlockAndUpdate(base.above(), EclipseBlocks.FORGOTTEN_LOG.get().defaultBlockState());
        level.setBlockAndUpdate(base.above(2), Blocks.LANTERN.defaultBlockState());
    }

    public static Block groundBlockAt(int x, int z) {
        // A hash of the position, so a given (x, z) always gets the same block. floorMod keeps the
        // band at 0..99 even when h is negative. The split is 62% grass, 24% dirt and 14% sand.
        long h = x * 341873128712L ^ z * 132897987541L;
        int band = (int) Math.floorMod(h, 100L);
        if (band < 62) return EclipseBlocks.PALE_GRASS_BLOCK.get();
        if (band < 86) return EclipseBlocks.FORGOTTEN_DIRT.get();
        return EclipseBlocks.ASHEN_SAND.get();
    }
}
