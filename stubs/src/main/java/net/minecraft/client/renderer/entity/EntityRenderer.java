// Stand-in for the game's entity renderer: extracts a render state from the entity; drawing is a no-op.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected float shadowRadius;

    protected EntityRenderer(EntityRendererProvider.Context context) {
    }

    public abstract S createRenderState();

    public final S createRenderState(T entity, float partialTick) {
        S state = createRenderState();
        extractRenderState(entity, state, partialTick);
        return state;
    }

    /**
     * Sets only position, age and shadow radius; the game sets many more fields.
     */
    public void extractRenderState(T entity, S state, float partialTick) {
        state.x = Mth.lerp(partialTick, entity.xo, entity.getX());
        state.y = Mth.lerp(partialTick, entity.yo, entity.getY());
        state.z = Mth.lerp(partialTick, entity.zo, entity.getZ());
        state.ageInTicks = entity.tickCount + partialTick;
        state.shadowRadius = getShadowRadius(state);
    }

    protected float getShadowRadius(S state) {
        return shadowRadius;
    }

    /**
     * Empty; the game's version may submit a name tag.
     */
    public void submit(S state, PoseStack poseStack, SubmitNodeCollector submitNodeCollector, CameraRenderState camera) {
    }
}
