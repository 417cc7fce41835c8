// Stand-in for Minecraft's level data.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public interface LevelData {
    record RespawnData(GlobalPos globalPos, float yaw, float pitch) {
        public BlockPos pos() { return globalPos.pos(); }

        public ResourceKey<Level> dimension() { return globalPos.dimension(); }
    }
}
