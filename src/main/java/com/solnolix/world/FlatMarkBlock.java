package com.solnolix.world;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A mark lying flat on the ground, turned to face along its run. The seam and the bloodstain are
 * such marks.
 */
public class FlatMarkBlock extends Block {

    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Box coordinates are in sixteenths: the full footprint, one sixteenth of a block tall.
     */
    private static final VoxelShape SHAPE = Block.box(0.0, 0.0, 0.0, 16.0, 1.0, 16.0);

    public FlatMarkBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Subclasses call super here before adding their own properties, so FACING is always
        // defined.
        builder.add(FACING);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // One shape for every facing, so turning a mark never changes its outline.
        return SHAPE;
    }

    /** Whether a mark can lie at {@code pos}: open air over a solid block. */
    public static boolean canOccupy(ServerLevel level, BlockPos pos) {
        // Plants or snow layers at pos fail the air test. Glass or a bottom slab below fails the
        // solid test.
        return level.getBlockState(pos).isAir() && level.getBlockState(pos.below()).isSolidRender();
    }
}
