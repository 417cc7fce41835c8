// Stand-in for Minecraft's block entity.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    protected final BlockPos worldPosition;
    private BlockState blockState;
    protected Level level;
    protected boolean remove;

    /**
     * Takes no block entity type; Minecraft's constructor takes one as its first argument.
     */
    public BlockEntity(BlockPos pos, BlockState state) {
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public BlockPos getBlockPos() { return worldPosition; }

    public BlockState getBlockState() { return blockState; }

    public void setBlockState(BlockState state) { this.blockState = state; }

    public Level getLevel() { return level; }

    public void setLevel(Level level) { this.level = level; }

    public boolean isRemoved() { return remove; }

    public void setRemoved() { this.remove = true; }

    /** Changes are kept in memory as they are made; nothing more to mark. */
    public void setChanged() {
    }

    public final CompoundTag saveWithoutMetadata(RegistryAccess registries) {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        return tag;
    }

    protected void saveAdditional(CompoundTag tag, RegistryAccess registries) {
    }

    /** Reads back what {@link #saveWithoutMetadata} wrote. */
    public final void loadCustomOnly(CompoundTag tag, RegistryAccess registries) {
        loadAdditional(tag, registries);
    }

    protected void loadAdditional(CompoundTag tag, RegistryAccess registries) {
    }
}
