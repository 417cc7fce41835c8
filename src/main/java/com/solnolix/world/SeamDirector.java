package com.solnolix.world;

import com.solnolix.core.EclipseConfig;
import com.solnolix.memory.MemoryCategory;
import com.solnolix.memory.MemoryManager;
import com.solnolix.notebook.NotebookService;
import com.solnolix.persistence.EclipseSavedData;
import com.solnolix.persistence.PlayerEclipseState;
import com.solnolix.registry.EclipseBlocks;
import com.solnolix.util.EclipseLog;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The seam: a short line of stitches laid at a spot the player passed a few
 * minutes earlier, early in their play. Walking back to it records a core
 * memory.
 */
public final class SeamDirector {

    /** How often to look for somewhere to put it. */
    private static final int CHECK_INTERVAL_TICKS = 100;

    /** Start of the played-time window in which a seam may be laid. */
    private static final long EARLIEST_TICK = 3_000L;
    /** End of the played-time window in which a seam may be laid. */
    private static final long LATEST_TICK = 24_000L;

    /** Blocks of real travel before any seam can be laid. */
    private static final double MIN_TRAVEL = 60.0;

    /** Age range of a usable breadcrumb: 3-9 minutes, in ticks. */
    private static final long MIN_CRUMB_AGE = 3_600L;
    /**
     * 3600 ticks is 3 minutes and 10800 is 9 minutes at 20 ticks per second.
     */
    private static final long MAX_CRUMB_AGE = 10_800L;

    /** Distance range between a usable breadcrumb and the player's current position. */
    private static final double MIN_CRUMB_DISTANCE = 40.0;
    /**
     * Keeps the seam far enough to need walking back to, but not so far it is never found again.
     */
    private static final double MAX_CRUMB_DISTANCE = 120.0;

    /** How close to the laid-down seam counts as finding it. */
    private static final double FOUND_RANGE_SQR = 8.0 * 8.0;

    public void onPlayerTick(ServerPlayer player) {
        ServerLevel level = player.level();
        // Checked before the config flag, so nothing here, including breadcrumb sampling, runs
        // between checks.
        if (level.getGameTime() % CHECK_INTERVAL_TICKS != 0) return;
        if (!EclipseConfig.firstDayHint()) return;

        // Feed the breadcrumb trail before anything else decides whether to
        // act, so later checks have positions to pick from.
        Breadcrumbs.sample(player);

        EclipseSavedData data = EclipseSavedData.get(player);
        PlayerEclipseState state = data.state(player);

        // Once laid, this method only watches for the player finding it; no second seam is ever
        // laid.
        if (state.isSeamPlaced()) {
            noticeSeam(player, data, state);
            return;
        }
        // Checked after the placed branch, so a laid seam can still be found after the doll
        // appears.
        if (state.isDollManifested()) return;

        // Uses played time, not world time, so the window follows each player's own play.
        long age = state.playedTicks();
        // Only within the played-time window, on open overworld-like ground,
        // and after the player has travelled far enough.
        if (age < EARLIEST_TICK || age >= LATEST_TICK) return;
        // Ceilinged dimensions are skipped because lay requires sky access at the start.
        if (level.dimensionType().hasCeiling()) return;
        if (level.dimension().equals(EclipseDimensions.FORGOTTEN_FOREST)) return;
        if (Breadcrumbs.travelled(player.getUUID()) < MIN_TRAVEL) return;

        // The site is chosen from the trail; with no suitable crumb yet,
        // try again on a later check.
        Breadcrumbs.Crumb crumb = Breadcrumbs.pick(player, MIN_CRUMB_AGE, MAX_CRUMB_AGE,
                MIN_CRUMB_DISTANCE, MAX_CRUMB_DISTANCE);
        if (crumb == null) return;

        Result result = lay(level, crumb.pos(), level.getRandom());
        // A failed lay leaves nothing placed and the whole attempt repeats on a later check.
        if (!result.placed()) return;

        state.setSeamPlaced(true);
        state.setSeamAt(GlobalPos.of(level.dimension(), result.centre()));
        state.setSeamFound(false);
        data.setDirty();

        EclipseLog.mind("[seam] laid {} stitches for {} at {} ({} blocks back, {}s old)",
                result.tiles(), player.getName().getString(), result.centre(),
                Math.round(Math.sqrt(crumb.pos().distSqr(player.blockPosition()))),
                (level.getGameTime() - crumb.gameTime()) / 20);
    }

    public void onLogout(ServerPlayer player) {
        // A seam already laid stays in the world; only the player's breadcrumb
        // trail is dropped.
        Breadcrumbs.forget(player.getUUID());
    }

    private static void noticeSeam(ServerPlayer player, EclipseSavedData data, PlayerEclipseState state) {
        if (state.isSeamFound() || state.seamAt() == null) return;
        GlobalPos at = state.seamAt();
        if (!at.dimension().equals(player.level().dimension())) return;
        // Measured to the centre of the middle stitch; 8 blocks is compared squared to avoid a
        // square root.
        if (player.distanceToSqr(at.pos().getX() + 0.5, at.pos().getY() + 0.5, at.pos().getZ() + 0.5) > FOUND_RANGE_SQR) return;

        // Set before recording so the memory is recorded only once.
        state.setSeamFound(true);
        data.setDirty();
        MemoryManager.record(player, data, "found_the_seam",
                MemoryCategory.CORE,
                "memory.solnolix.found_the_seam", NotebookService.worldDay(player), 1.0);
    }

    /** Outcome of {@link #lay}: whether it worked, how many stitches, their middle, and why not. */
    public record Result(boolean placed, int tiles, BlockPos centre, String why) {}

    /**
     * Lay a short run of seam stitches starting near {@code near} and running
     * a straight(ish) line until something stops them. Tries up to 12 starts.
     */
    public static Result lay(ServerLevel level, BlockPos near, RandomSource rng) {
        // Each attempt chooses a new start, direction, length and variant, so later attempts can
        // succeed where earlier ones failed.
        for (int attempt = 0; attempt < 12; attempt++) {
            // Open, natural ground within 4 blocks of the site.
            BlockPos start = MarkRun.groundNear(level,
                    near.getX() + rng.nextInt(9) - 4,
                    near.getY() + 2,
                    near.getZ() + rng.nextInt(9) - 4);
            if (start == null) continue;
            if (!level.canSeeSky(start)) continue;
            if (BuiltHeuristic.touchesSomethingBuilt(level, start)) continue;

            Direction dir = Direction.Plane.HORIZONTAL.getRandomDirection(rng);
            // Requested length is 5 to 9; the run may stop sooner.
            int length = 5 + rng.nextInt(5);

            // A one-element array so the lambda can change it; stitches alternate between variants
            // 0 and 1.
            int[] variant = {rng.nextInt(2)};
            List<BlockPos> tiles = MarkRun.lay(level, start, dir, length, rng,
                    (lvl, pos, facing, index) -> {
                        // Returning false ends the run at the first stitch that would touch
                        // something built.
                        if (BuiltHeuristic.touchesSomethingBuilt(lvl, pos)) return false;
                        BlockState stitch = EclipseBlocks.SEAM.get().defaultBlockState()
                                .setValue(FlatMarkBlock.FACING, facing)
                                .setValue(SeamBlock.VARIANT, variant[0]);
                        variant[0] ^= 1;
                        lvl.setBlockAndUpdate(pos, stitch);
                        return true;
                    });

            // Runs of 4 or more are kept; the centre is the middle tile, e.g. index 2 of 5.
            if (tiles.size() >= 4) {
                return new Result(true, tiles.size(), tiles.get(tiles.size() / 2), "ok");
            }
            // Too short to keep: take back what was laid and try somewhere else.
            for (BlockPos p : tiles) {
                // Only removes blocks still seams, so anything that replaced a stitch is left
                // alone.
                if (level.getBlockState(p).getBlock() instanceof SeamBlock) level.removeBlock(p, false);
            }
        }
        // Falls back to the requested site as the centre so callers always get a position.
        return new Result(false, 0, near, "no flat, open, natural ground within 4 blocks of the site");
    }

    /**
     * QA placement without waiting: lays a seam at a usable breadcrumb, or 50
     * blocks behind the player if there is none, and reports what happened.
     */
    public static String qaPlace(ServerPlayer player) {
        ServerLevel level = player.level();
        Breadcrumbs.sample(player);
        StringBuilder out = new StringBuilder("— the seam —\n");

        // Use a breadcrumb from the trail, as the real feature does. If there
        // is none yet, say so and fall back to a spot behind the player.
        BlockPos site;
        String how;
        Breadcrumbs.Crumb crumb = Breadcrumbs.pick(player, MIN_CRUMB_AGE, MAX_CRUMB_AGE,
                MIN_CRUMB_DISTANCE, MAX_CRUMB_DISTANCE);
        if (crumb != null) {
            site = crumb.pos();
            how = String.format(Locale.ROOT, "breadcrumb %ds old, %d blocks back",
                    (level.getGameTime() - crumb.gameTime()) / 20,
                    Math.round(Math.sqrt(crumb.pos().distSqr(player.blockPosition()))));
        } else {
            // Ignores look pitch only partly: looking down shortens the horizontal offset below 50
            // blocks.
            Vec3 behind = player.getLookAngle().scale(-50.0);
            site = MarkRun.groundNear(level,
                    (int) (player.getX() + behind.x),
                    (int) player.getY() + 4,
                    (int) (player.getZ() + behind.z));
            // With no ground found, the player's own position is used.
            if (site == null) site = player.blockPosition();
            how = "NO USABLE BREADCRUMB — fell back to 50 blocks behind you (trail has "
                    + Breadcrumbs.trail(player.getUUID()).size() + " crumbs, "
                    + Math.round(Breadcrumbs.travelled(player.getUUID())) + " blocks travelled)";
        }
        out.append("  site: ").append(how).append('\n');

        Result result = lay(level, site, level.getRandom());
        if (!result.placed()) return out.append("  FAILED: ").append(result.why()).toString();

        EclipseSavedData data = EclipseSavedData.get(player);
        PlayerEclipseState state = data.state(player);
        // Overwrites any earlier seam record, including a found one, so the seam can be found
        // again.
        state.setSeamPlaced(true);
        state.setSeamAt(GlobalPos.of(level.dimension(), result.centre()));
        state.setSeamFound(false);
        data.setDirty();

        return out.append("  laid ").append(result.tiles()).append(" stitches, centred at ")
                .append(result.centre().toShortString()).append('\n')
                .append("  walk within 8 blocks of it to record the memory").toString();
    }

    public static String status(ServerPlayer player) {
        PlayerEclipseState state = EclipseSavedData.get(player).state(player);
        if (!state.isSeamPlaced()) {
            long played = state.playedTicks();
            return String.format(Locale.ROOT,
                    "seam: not placed  (played %d, window %d..%d; travelled %d/%d blocks; %d crumbs)",
                    played, EARLIEST_TICK, LATEST_TICK,
                    Math.round(Breadcrumbs.travelled(player.getUUID())), Math.round(MIN_TRAVEL),
                    Breadcrumbs.trail(player.getUUID()).size());
        }
        // A placed seam with no saved position prints a question mark.
        return "seam: placed at " + (state.seamAt() == null ? "?" : state.seamAt().pos().toShortString())
                + (state.isSeamFound() ? "  (found — memory recorded)" : "  (not found yet)");
    }
}
