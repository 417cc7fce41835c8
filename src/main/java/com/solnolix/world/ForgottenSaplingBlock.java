package com.solnolix.world;

import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.grower.TreeGrower;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * A sapling of its own block type; what it grows into is decided by the given
 * {@link TreeGrower}.
 */
public class ForgottenSaplingBlock extends SaplingBlock {
    /**
     * Only passes the grower and properties on to SaplingBlock.
     */
    public ForgottenSaplingBlock(TreeGrower treeGrower, BlockBehaviour.Properties properties) {
        super(treeGrower, properties);
    }
}
