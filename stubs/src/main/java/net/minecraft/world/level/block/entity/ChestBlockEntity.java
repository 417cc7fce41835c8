// Stand-in for Minecraft's chest block entity.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.ContainerUser;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlockEntity extends BaseContainerBlockEntity {
    private int openCount;

    public ChestBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state, 27);
    }

    @Override
    protected Component getDefaultName() { return Component.translatable("container.chest"); }

    /**
     * Only counts the opener; Minecraft's chest also plays the open sound and animates the lid.
     */
    @Override
    public void startOpen(ContainerUser user) { openCount++; }

    @Override
    public void stopOpen(ContainerUser user) { openCount = Math.max(0, openCount - 1); }

    public static int getOpenCount(BlockGetter level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof ChestBlockEntity chest ? chest.openCount : 0;
    }
}
