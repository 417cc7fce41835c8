// Stand-in for the game's render submission collector: takes what renderers submit and draws nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public class SubmitNodeCollector {
    /**
     * Does nothing here; the game queues the part to be drawn.
     */
    public void submitModelPart(ModelPart part, PoseStack poseStack, RenderType renderType, int lightCoords,
                                int overlayCoords, TextureAtlasSprite sprite, boolean sheeted, boolean hasFoil,
                                int tintColor, ModelFeatureRenderer.CrumblingOverlay crumblingOverlay,
                                int outlineColor) {
    }
}
