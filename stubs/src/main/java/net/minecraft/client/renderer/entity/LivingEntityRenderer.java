// Stand-in for the game's living entity renderer: poses its model from the render state and submits it.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M extends EntityModel<? super S>>
        extends EntityRenderer<T, S> implements RenderLayerParent<S, M> {
    private static final int FULL_BRIGHT = 0xF000F0;
    protected M model;

    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    @Override
    public M getModel() {
        return model;
    }

    public abstract Identifier getTextureLocation(S state);

    protected void scale(S state, PoseStack poseStack) {
    }

    @Override
    public void extractRenderState(T entity, S state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        float bodyRot = Mth.lerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        float headRot = Mth.lerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
        float netHeadYaw = (headRot - bodyRot) % 360.0F;
        if (netHeadYaw >= 180.0F) netHeadYaw -= 360.0F;
        if (netHeadYaw < -180.0F) netHeadYaw += 360.0F;
        state.yRot = netHeadYaw;
        state.xRot = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        double dx = entity.getX() - entity.xo;
        double dz = entity.getZ() - entity.zo;
        // Derived from this tick's movement; the game reads the entity's walk animation.
        state.walkAnimationSpeed = Math.min(1.0F, (float) Math.sqrt(dx * dx + dz * dz) * 4.0F);
        state.walkAnimationPos = state.ageInTicks * state.walkAnimationSpeed;
    }

    @Override
    public void submit(S state, PoseStack poseStack, SubmitNodeCollector submitNodeCollector, CameraRenderState camera) {
        // No body rotation, model flip or layers here, unlike the game.
        poseStack.pushPose();
        scale(state, poseStack);
        model.setupAnim(state);
        // Fixed full light and no overlay, where the game uses the state's values.
        submitNodeCollector.submitModelPart(model.root(), poseStack, model.renderType(getTextureLocation(state)),
                FULL_BRIGHT, 0, null, false, false, -1, null, 0);
        poseStack.popPose();
        super.submit(state, poseStack, submitNodeCollector, camera);
    }
}
