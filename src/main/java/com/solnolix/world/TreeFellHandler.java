package com.solnolix.world;

import com.solnolix.core.EclipseConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Breaking a log brings the tree down — every log connected to it (at its level or above) becomes a
 * FallingBlockEntity tipping away from the player, the felled logs drop their loot where they stood,
 * the nearby natural leaves are broken, and after a beat the tree lands with a thud.
 * Logs are capped at MAX_LOGS so a huge tree can't lag the server.
 *
 * Qualifiers, in order:
 *  - only when the server config enables falling trees, and never in creative
 *  - at least two connected logs, of at most two log types
 *  - no player build touches the logs
 *  - at least 12 non-persistent leaves within 2 blocks of a log
 */
public final class TreeFellHandler {

    private static final int MAX_LOGS = 200;
    private static final int MIN_LEAVES = 12;
    private static final int MAX_LOG_TYPES = 2;
    private static final int LEAF_RADIUS = 2;
    private static final int MAX_LEAVES_BROKEN = 512;
    /**
     * Once 16 thuds are pending, further trees still fall but make no thud.
     */
    private static final int MAX_PENDING_THUDS = 16;

    /**
     * dueTick is measured in server tick count, the same clock that onServerTick() reads.
     */
    private record PendingThud(ResourceKey<Level> dimension, BlockPos at, int dueTick) {}

    private final List<PendingThud> thuds = new ArrayList<>();

    /** Fells the tree when a survival player breaks a qualifying log. Always returns true, so the
     *  break itself goes ahead. */
    public boolean onBlockBreak(Level level, Player player, BlockPos pos, BlockState state) {
        if (!EclipseConfig.fallingTrees()) return true;
        if (!(level instanceof ServerLevel sl)) return true;
        if (!(player instanceof ServerPlayer sp)) return true;
        if (sp.isCreative() || !state.is(BlockTags.LOGS)) return true;
        // An immutable copy, because the position is stored in sets and in a PendingThud.
        fell(sl, sp, pos.immutable());
        return true;
    }

    /** Lands the felling thuds when their beat passes. */
    public void onServerTick(MinecraftServer server) {
        if (thuds.isEmpty()) return;
        int now = server.getTickCount();
        // Due thuds are played and removed in one pass. A thud whose level is gone is dropped
        // silently.
        thuds.removeIf(t -> {
            if (now < t.dueTick()) return false;
            ServerLevel sl = server.getLevel(t.dimension());
            if (sl != null) sl.playSound(null, t.at().getX() + 0.5, t.at().getY() + 0.5, t.at().getZ() + 0.5,
                    SoundEvents.WOOD_FALL, SoundSource.BLOCKS, 1.6f, 0.6f);
            return true;
        });
    }

    private void fell(ServerLevel sl, ServerPlayer player, BlockPos origin) {
        Set<BlockPos> logs = collectTree(sl, origin);
        if (logs.size() < 2) return; // a lone log or post is not a tree
        Set<Block> blocks = new HashSet<>();
        // Returns as soon as a third log type appears, without scanning the rest.
        for (BlockPos lp : logs) { blocks.add(sl.getBlockState(lp).getBlock()); if (blocks.size() > MAX_LOG_TYPES) return; }
        if (touchesSomethingBuilt(sl, logs)) return;
        Set<BlockPos> leaves = collectLeaves(sl, logs);
        if (leaves.size() < MIN_LEAVES) return;

        List<BlockPos> fall = new ArrayList<>(logs);
        fall.remove(origin); // the anchor break makes the vanilla item drop
        // Lowest logs go first. If the tool breaks mid-loop, the upper logs are the ones left
        // standing.
        fall.sort(Comparator.comparingInt(Vec3i::getY));
        RandomSource rand = sl.getRandom();
        double cx = origin.getX() + 0.5, cz = origin.getZ() + 0.5;
        double px = cx - player.getX(), pz = cz - player.getZ();
        double len = Math.sqrt(px * px + pz * pz);
        // With the player standing on the trunk axis there is no direction away, so the tree falls
        // east.
        if (len < 0.05) { px = 1; pz = 0; } else { px /= len; pz /= len; } // unit direction away from the player

        ItemStack tool = player.getMainHandItem();
        int felled = 0;
        int maxRise = 1;
        for (BlockPos lp : fall) {
            BlockState ls = sl.getBlockState(lp);
            if (!ls.is(BlockTags.LOGS)) continue;
            FallingBlockEntity fbe = FallingBlockEntity.fall(sl, lp, ls);
            // The landing entity drops nothing; the loot comes from dropResources() below, so it
            // is not dropped twice.
            fbe.disableDrop();
            // Higher logs lean out further, plus an outward push from the trunk axis and a little jitter.
            int rise = Math.max(0, lp.getY() - origin.getY());
            // Ends as the largest rise among the felled logs, never below 1. This value sets the
            // thud delay.
            maxRise = Math.max(maxRise, rise);
            // Rise 0 gives 0.03 and rise 5 gives 0.14. From rise 10 the speed is capped at 0.24.
            double speed = Math.min(0.24, 0.03 + rise * 0.022);
            double vx = px * speed, vz = pz * speed;
            double ox = lp.getX() + 0.5 - cx, oz = lp.getZ() + 0.5 - cz;
            double ol = Math.sqrt(ox * ox + oz * oz);
            // Logs off the trunk axis get an extra push of 60% of their speed outward from it.
            if (ol > 0.01) { vx += ox / ol * speed * 0.6; vz += oz / ol * speed * 0.6; }
            // Jitter of ±0.025 per axis.
            vx += (rand.nextDouble() - 0.5) * 0.05;
            vz += (rand.nextDouble() - 0.5) * 0.05;
            fbe.setDeltaMovement(vx, 0.02, vz);
            // Marks the entity so its velocity is sent to clients.
            fbe.needsSync = true;
            Block.dropResources(ls, sl, lp, null, player, tool);
            felled++;
            // One point of durability per felled log. When the tool breaks, the remaining logs
            // stay.
            if (!tool.isEmpty() && tool.isDamageableItem()) {
                tool.hurtAndBreak(1, sl, player, it -> {});
                if (tool.isEmpty()) break;
            }
        }
        // If no log fell, there are no broken leaves, sounds or thud.
        if (felled == 0) return;

        int broken = 0;
        for (BlockPos lp : leaves) {
            if (broken >= MAX_LEAVES_BROKEN) break;
            BlockState ls = sl.getBlockState(lp);
            if (!ls.is(BlockTags.LEAVES)) continue;
            sl.destroyBlock(lp, false, player); // no default drops; the drop below uses the player's tool
            Block.dropResources(ls, sl, lp, null, player, tool);
            broken++;
        }

        sl.playSound(null, cx, origin.getY() + 0.5, cz, SoundEvents.WOOD_BREAK, SoundSource.BLOCKS, 1.4f, 0.55f);
        if (thuds.size() < MAX_PENDING_THUDS) {
            // The delay is ceil(sqrt(50 * maxRise)) ticks, clamped to 6..30. Rise 1 gives 8, rise
            // 2 gives 10, and rise 18 or more gives 30.
            int delay = Mth.clamp((int) Math.ceil(Math.sqrt(2.0 * 25.0 * maxRise)), 6, 30);
            thuds.add(new PendingThud(sl.dimension(), origin, sl.getServer().getTickCount() + delay));
        }
    }

    /** The tree's own logs: BFS from the felled log through all 26 neighbours except those below,
     *  so the walk never crawls down into the landscape. Stops at MAX_LOGS. */
    private static Set<BlockPos> collectTree(ServerLevel sl, BlockPos origin) {
        // Insertion order keeps the BFS order. Lookups with the mutable cursor work because
        // positions compare by coordinates.
        Set<BlockPos> logs = new LinkedHashSet<>();
        Deque<BlockPos> queue = new ArrayDeque<>();
        logs.add(origin);
        queue.add(origin);
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        while (!queue.isEmpty()) {
            BlockPos at = queue.poll();
            // dy of 0 and 1 give 17 neighbours: 8 at the same level and 9 above.
            for (int dy = 0; dy <= 1; dy++) for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dy == 0 && dz == 0) continue;
                m.set(at.getX() + dx, at.getY() + dy, at.getZ() + dz);
                if (logs.contains(m)) continue;
                if (sl.getBlockState(m).is(BlockTags.LOGS)) {
                    BlockPos np = m.immutable();
                    logs.add(np);
                    // The cap counts the origin and can return with the queue still holding
                    // positions.
                    if (logs.size() >= MAX_LOGS) return logs;
                    queue.add(np);
                }
            }
        }
        return logs;
    }

    /** Whether any player build touches these logs, as judged by BuiltHeuristic. */
    private static boolean touchesSomethingBuilt(ServerLevel sl, Set<BlockPos> logs) {
        return BuiltHeuristic.touchesSomethingBuilt(sl, logs, logs);
    }

    /** Leaves within LEAF_RADIUS of any log — the canopy the felling breaks. Persistent leaves
     *  are left alone. */
    private static Set<BlockPos> collectLeaves(ServerLevel sl, Set<BlockPos> logs) {
        Set<BlockPos> leaves = new LinkedHashSet<>();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (BlockPos lp : logs) {
            // Checks a 5x5x5 cube around each log. Leaves shared by several logs are added once.
            for (int dy = -LEAF_RADIUS; dy <= LEAF_RADIUS; dy++) for (int dx = -LEAF_RADIUS; dx <= LEAF_RADIUS; dx++) for (int dz = -LEAF_RADIUS; dz <= LEAF_RADIUS; dz++) {
                m.set(lp.getX() + dx, lp.getY() + dy, lp.getZ() + dz);
                if (leaves.contains(m)) continue;
                BlockState ls = sl.getBlockState(m);
                if (!ls.is(BlockTags.LEAVES)) continue;
                // The property check allows for leaf-tagged blocks that have no PERSISTENT
                // property.
                if (ls.hasProperty(LeavesBlock.PERSISTENT) && ls.getValue(LeavesBlock.PERSISTENT)) continue;
                leaves.add(m.immutable());
            }
        }
        return leaves;
    }

}
