/*
 * Adds a two-value VARIANT property to the flat mark, so each stitch keeps its facing and shows
 * one of two looks.
 */
package com.solnolix.world;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** One stitch of the seam; neighbouring stitches alternate between the two variants. */
public class SeamBlock extends FlatMarkBlock {

    public static final IntegerProperty VARIANT = IntegerProperty.create("variant", 0, 1);

    public SeamBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Built on the parent's default, so a new stitch faces north with variant 0.
        registerDefaultState(defaultBlockState().setValue(VARIANT, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Keeps the parent's FACING in the definition alongside VARIANT.
        super.createBlockStateDefinition(builder);
        builder.add(VARIANT);
    }
}
