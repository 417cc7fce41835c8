/*
 * Builds a small ruin at the feature origin. place picks one of three layouts with equal odds, and
 * every layout writes each block through set, which rolls plain or mossy stone per block.
 * Afterwards, with 60% odds, a relic is put at the origin on a plain stone block, which can
 * overwrite layout blocks. place always reports success.
 */
package com.solnolix.world.feature;

import com.mojang.serialization.Codec;
import com.solnolix.registry.EclipseBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Ruins built from one of three layouts (stone circle, broken pillars, leaning arch)
 * out of plain and mossy Forgotten Stone. More often than not a Forgotten Relic is
 * placed at the origin on top of a Forgotten Stone block.
 */
public class ForgottenRuinsFeature extends Feature<NoneFeatureConfiguration> {

    public ForgottenRuinsFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.level();
        RandomSource rand = ctx.random();
        BlockPos base = ctx.origin();

        // nextInt(3) yields 0, 1 or 2, so default handles 2.
        switch (rand.nextInt(3)) {
            case 0 -> stoneCircle(level, base, rand);
            case 1 -> brokenPillars(level, base, rand);
            default -> leaningArch(level, base, rand);
        }

        // Runs after the layout so the relic wins over any layout block at the origin or below it.
        if (rand.nextFloat() < 0.6F) {
            level.setBlock(base.below(), EclipseBlocks.FORGOTTEN_STONE.get().defaultBlockState(), Block.UPDATE_CLIENTS);
            level.setBlock(base, EclipseBlocks.FORGOTTEN_RELIC.get().defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        return true;
    }

    private void stoneCircle(WorldGenLevel level, BlockPos base, RandomSource rand) {
        for (int i = 0; i < 8; i++) {
            // Eight angles 45 degrees apart; rounding radius 3 gives posts such as (3,0) and, at
            // 45 degrees, 2.12 to (2,2).
            double a = i * Math.PI / 4;
            int dx = (int) Math.round(Math.cos(a) * 3);
            int dz = (int) Math.round(Math.sin(a) * 3);
            // Each post is 2 or 3 blocks tall.
            int h = 2 + rand.nextInt(2);
            for (int y = 0; y < h; y++) set(level, base.offset(dx, y, dz), rand);
        }
    }

    private void brokenPillars(WorldGenLevel level, BlockPos base, RandomSource rand) {
        // 3 to 5 pillars with offsets -3..3 and heights 2..6; pillars may share a column and
        // overlap.
        int n = 3 + rand.nextInt(3);
        for (int i = 0; i < n; i++) {
            int dx = rand.nextInt(7) - 3;
            int dz = rand.nextInt(7) - 3;
            int h = 2 + rand.nextInt(5);
            for (int y = 0; y < h; y++) set(level, base.offset(dx, y, dz), rand);
        }
    }

    private void leaningArch(WorldGenLevel level, BlockPos base, RandomSource rand) {
        // Two 4-high posts three blocks apart along z.
        for (int y = 0; y < 4; y++) {
            set(level, base.offset(0, y, 0), rand);
            set(level, base.offset(0, y, 3), rand);
        }
        // Inclusive bound, so the y=4 lintel spans both posts.
        for (int z = 0; z <= 3; z++) {
            set(level, base.offset(0, 4, z), rand);
        }
        set(level, base.offset(1, 0, 1), rand);
        set(level, base.offset(-1, 0, 2), rand);
    }

    private void set(WorldGenLevel level, BlockPos pos, RandomSource rand) {
        // Each block rolls independently, about 35% mossy.
        BlockState stone = rand.nextFloat() < 0.35F
            ? EclipseBlocks.MOSSY_FORGOTTEN_STONE.get().defaultBlockState()
            : EclipseBlocks.FORGOTTEN_STONE.get().defaultBlockState();
        level.setBlock(pos, stone, Block.UPDATE_CLIENTS);
    }
}
