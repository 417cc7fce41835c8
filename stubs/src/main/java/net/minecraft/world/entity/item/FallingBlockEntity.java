// Stand-in for Minecraft's falling block: it moves by its motion, falls, and sets its block where it lands.
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class FallingBlockEntity extends Entity {
    private BlockState blockState;
    private boolean dropItem = true;

    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) {
        super(type, level);
    }

    public static FallingBlockEntity fall(ServerLevel level, BlockPos pos, BlockState state) {
        FallingBlockEntity entity = new FallingBlockEntity(EntityType.FALLING_BLOCK, level);
        entity.blockState = state;
        entity.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        // Always leaves air, where Minecraft leaves the fluid of a waterlogged block.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        level.addFreshEntity(entity);
        return entity;
    }

    public void disableDrop() {
        dropItem = false;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide() || blockState == null) {
            return;
        }
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x * 0.98, motion.y - 0.04, motion.z * 0.98);
        double nextY = getY() + getDeltaMovement().y;
        BlockPos below = BlockPos.containing(getX() + getDeltaMovement().x, nextY, getZ() + getDeltaMovement().z);
        if (level().getBlockState(below).isAir() && tickCount < 600) {
            setPos(getX() + getDeltaMovement().x, nextY, getZ() + getDeltaMovement().z);
            return;
        }
        BlockPos landing = blockPosition();
        // Places only into air, where Minecraft places into any replaceable spot the block can
        // survive in.
        if (level().getBlockState(landing).isAir()) {
            level().setBlock(landing, blockState, 3);
        } else if (dropItem && level() instanceof ServerLevel serverLevel) {
            Block.dropResources(blockState, serverLevel, landing, null, this, ItemStack.EMPTY);
        }
        discard();
    }
}
