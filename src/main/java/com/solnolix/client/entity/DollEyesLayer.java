/*
 * Overlays the monster-eyes texture on the doll model through the eyes render type, but only when
 * the render state's distortion tier is 3 or higher.
 */
package com.solnolix.client.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.solnolix.core.EclipseConstants;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;

/**
 * The monster eyes: the eyes texture layered over the model, drawn only from distortion
 * tier 3 (below that they are absent).
 */
public class DollEyesLayer extends EyesLayer<DollRenderState, DollModel> {

    /**
     * Built once when the class loads, so every call to renderType returns this same render type.
     */
    private static final RenderType EYES = RenderTypes.eyes(
            EclipseConstants.id("textures/entity/doll/monster_eyes.png"));

    public DollEyesLayer(RenderLayerParent<DollRenderState, DollModel> parent) {
        super(parent);
    }

    @Override
    public RenderType renderType() {
        return EYES;
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector submitNodeCollector,
                       int lightCoords, DollRenderState state, float yRot, float xRot) {
        // Tiers 0 to 2 return before the parent submit, so this layer queues nothing. For example,
        // tier 2 shows no eyes, while tier 3 passes straight through to EyesLayer.
        if (state.distortionTier < 3) {
            return;
        }
        super.submit(poseStack, submitNodeCollector, lightCoords, state, yRot, xRot);
    }
}
