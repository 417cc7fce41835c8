// Stand-in for GeckoLib's entity renderer: extracts render data and runs the animation controllers; draws nothing.
package com.geckolib.renderer;

import java.util.ArrayList;
import java.util.List;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class GeoEntityRenderer<T extends Entity & GeoEntity, R extends EntityRenderState>
        extends EntityRenderer<T, R> implements GeoRenderer<T, Void, R> {
    private final GeoModel<T> model;
    private final List<GeoRenderLayer<T, Void, R>> renderLayers = new ArrayList<>();
    private float scale = 1.0F;

    public GeoEntityRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
        super(context);
        this.model = model;
    }

    public GeoEntityRenderer<T, R> withScale(float scale) {
        this.scale = scale;
        return this;
    }

    public GeoEntityRenderer<T, R> withRenderLayer(GeoRenderLayer<T, Void, R> layer) {
        renderLayers.add(layer);
        return this;
    }

    @SuppressWarnings("unchecked")
    @Override
    public R createRenderState() {
        return (R) new LivingEntityRenderState();
    }

    @Override
    public void extractRenderState(T entity, R state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        double dx = entity.getX() - entity.xo;
        double dz = entity.getZ() - entity.zo;
        float speed = Math.min(1.0F, (float) Math.sqrt(dx * dx + dz * dz) * 4.0F);
        if (entity instanceof LivingEntity living && state instanceof LivingEntityRenderState livingState) {
            float bodyRot = Mth.lerp(partialTick, living.yBodyRotO, living.yBodyRot);
            float netHeadYaw = (Mth.lerp(partialTick, living.yHeadRotO, living.yHeadRot) - bodyRot) % 360.0F;
            livingState.yRot = netHeadYaw >= 180.0F ? netHeadYaw - 360.0F : netHeadYaw < -180.0F ? netHeadYaw + 360.0F : netHeadYaw;
            livingState.xRot = Mth.lerp(partialTick, living.xRotO, living.getXRot());
            livingState.walkAnimationSpeed = speed;
            livingState.walkAnimationPos = state.ageInTicks * speed;
        }
        addRenderData(entity, null, state, partialTick);
        entity.getAnimatableInstanceCache().getManager().processControllers(speed > 0.015F);
    }

    @Override
    public void submit(R state, PoseStack poseStack, SubmitNodeCollector submitNodeCollector, CameraRenderState camera) {
        // Draws nothing here, unlike GeckoLib, which renders the model and its render layers; the
        // scale is popped unused and the layers never run.
        poseStack.pushPose();
        poseStack.scale(scale, scale, scale);
        adjustModelBonesForRender(new RenderPassInfo<>(state), new BoneSnapshots());
        poseStack.popPose();
    }
}
