// Stand-in for Minecraft's barrel block entity.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.ContainerUser;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BarrelBlockEntity extends BaseContainerBlockEntity {
    private int openCount;

    public BarrelBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state, 27);
    }

    @Override
    protected Component getDefaultName() { return Component.translatable("container.barrel"); }

    /** The first player to open the barrel opens its lid (open=true), the last to close it shuts it. */
    @Override
    public void startOpen(ContainerUser user) {
        // No open or close sound plays, unlike Minecraft's barrel.
        if (!remove && openCount++ == 0) level.setBlock(worldPosition, getBlockState().setValue(BarrelBlock.OPEN, true), Block.UPDATE_ALL);
    }

    @Override
    public void stopOpen(ContainerUser user) {
        if (!remove && --openCount == 0) level.setBlock(worldPosition, getBlockState().setValue(BarrelBlock.OPEN, false), Block.UPDATE_ALL);
    }
}
