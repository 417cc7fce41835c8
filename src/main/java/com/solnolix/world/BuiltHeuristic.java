package com.solnolix.world;

import com.solnolix.registry.EclipseBlocks;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Guesses whether blocks were put there by a player. Everything that would touch the world (the
 * seam, the stains, falling trees, the grove) leaves such places alone.
 */
public final class BuiltHeuristic {

    /** How far above and below a spot fencing still pens it in. */
    private static final int PEN_HEIGHT = 2;

    private BuiltHeuristic() {}

    /** Whether this block is one a player builds with rather than one the world grows. */
    public static boolean looksBuilt(BlockState state) {
        // The standing and the wall torch are separate blocks, so both are listed. The mod's own
        // sewing table counts as built.
        return state.is(BlockTags.PLANKS) || state.is(BlockTags.STAIRS) || state.is(BlockTags.SLABS)
                || state.is(BlockTags.FENCES) || state.is(BlockTags.FENCE_GATES) || state.is(BlockTags.WALLS)
                || state.is(BlockTags.DOORS) || state.is(BlockTags.TRAPDOORS) || state.is(BlockTags.BEDS)
                || state.is(BlockTags.WOOL) || state.is(Blocks.GLASS) || state.is(Blocks.GLASS_PANE)
                || state.is(Blocks.COBBLESTONE) || state.is(Blocks.BRICKS) || state.is(Blocks.TORCH)
                || state.is(Blocks.WALL_TORCH) || state.is(Blocks.CRAFTING_TABLE) || state.is(Blocks.FURNACE)
                || state.is(Blocks.CHEST) || state.is(Blocks.BARREL) || state.is(EclipseBlocks.SEWING_TABLE.get());
    }

    /** Whether anything player-built lies within one block of {@code pos}. */
    public static boolean touchesSomethingBuilt(ServerLevel level, BlockPos pos) {
        // Checks the 3×3×3 cube around pos, pos itself included, and ignores nothing.
        return touchesSomethingBuilt(level, Set.of(pos), Set.of());
    }

    /** Whether anything player-built lies within one block of any of {@code positions}, not counting {@code ignore}. */
    public static boolean touchesSomethingBuilt(ServerLevel level, Set<BlockPos> positions, Set<BlockPos> ignore) {
        for (BlockPos pos : positions) {
            // Reads 27 blocks per position. The cubes of adjacent positions overlap, so shared
            // blocks are read again. An empty set gives false.
            for (BlockPos p : BlockPos.betweenClosed(pos.offset(-1, -1, -1), pos.offset(1, 1, 1))) {
                // ignore lets the caller leave its own blocks out of the check.
                if (!ignore.contains(p) && looksBuilt(level.getBlockState(p))) return true;
            }
        }
        return false;
    }

    /** Whether fencing (fences, gates, walls) stands within {@code radius} blocks of {@code pos}. */
    public static boolean penned(ServerLevel level, BlockPos pos, int radius) {
        // The box is (2·radius+1) wide and 5 tall, so radius 3 reads 7×5×7 = 245 blocks.
        for (BlockPos p : BlockPos.betweenClosed(pos.offset(-radius, -PEN_HEIGHT, -radius),
                pos.offset(radius, PEN_HEIGHT, radius))) {
            BlockState state = level.getBlockState(p);
            if (state.is(BlockTags.FENCES) || state.is(BlockTags.FENCE_GATES) || state.is(BlockTags.WALLS)) return true;
        }
        return false;
    }
}
