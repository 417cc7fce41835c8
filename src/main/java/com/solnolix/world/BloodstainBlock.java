/*
 * Adds a two-value AGE property to the flat mark, so each stain keeps its facing and is either
 * fresh or dried.
 */
package com.solnolix.world;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** A stain left by a dread scene: age 0 is fresh, age 1 has dried. */
public class BloodstainBlock extends FlatMarkBlock {

    public static final IntegerProperty AGE = IntegerProperty.create("age", 0, 1);

    public BloodstainBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(AGE, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The parent adds FACING; without this call the definition would hold only AGE.
        super.createBlockStateDefinition(builder);
        builder.add(AGE);
    }
}
