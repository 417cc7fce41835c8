/*
 * Replaces the top dirt or sand block in each of the 256 columns of the origin's chunk with the
 * ground block SilentGroveDirector picks for that column, and reports whether any column changed.
 */
package com.solnolix.world.feature;

import com.mojang.serialization.Codec;
import com.solnolix.world.SilentGroveDirector;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * The forest floor: across the chunk of the origin, natural ground at the surface becomes the
 * forest's own mix of pale grass, forgotten dirt and ashen sand.
 */
public class ForgottenSurfaceFeature extends Feature<NoneFeatureConfiguration> {

    public ForgottenSurfaceFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.level();
        // Clearing the low four bits rounds down to the chunk's first block, e.g. x = 37 gives 32
        // and x = -5 gives -16, so negative coordinates also land on the chunk edge.
        int x0 = ctx.origin().getX() & ~15;
        int z0 = ctx.origin().getZ() & ~15;
        boolean changed = false;
        for (int x = x0; x < x0 + 16; x++) {
            for (int z = z0; z < z0 + 16; z++) {
                // WORLD_SURFACE_WG gives the height just above the highest non-air block, so one
                // less is that block itself.
                BlockPos top = new BlockPos(x, level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1, z);
                if (!level.getBlockState(top).is(BlockTags.DIRT) && !level.getBlockState(top).is(BlockTags.SAND)) continue;
                // UPDATE_CLIENTS alone sends the change without neighbour updates.
                level.setBlock(top, SilentGroveDirector.groundBlockAt(x, z).defaultBlockState(), Block.UPDATE_CLIENTS);
                changed = true;
            }
        }
        return changed;
    }
}
