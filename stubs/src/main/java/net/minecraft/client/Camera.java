// Stand-in for Minecraft's camera: the entity it looks from and the fluid its eye is in.
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FogType;

public class Camera {
    private Entity entity;

    public void setEntity(Entity entity) {
        this.entity = entity;
    }

    public Entity entity() {
        return entity;
    }

    public FogType getFluidInCamera() {
        if (entity == null) return FogType.NONE;
        BlockPos eye = BlockPos.containing(entity.getX(), entity.getEyeY(), entity.getZ());
        return entity.level().getFluidState(eye).is(FluidTags.WATER) ? FogType.WATER : FogType.NONE;
    }
}
