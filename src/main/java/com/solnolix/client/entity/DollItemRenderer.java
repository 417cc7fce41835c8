package com.solnolix.client.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.MapCodec;
import com.solnolix.core.EclipseConstants;

import java.util.function.Consumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.special.NoDataSpecialModelRenderer;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.resources.Identifier;

import org.joml.Vector3fc;

/**
 * Draws the doll model as an item, with a resting pose baked into the model once at
 * construction.
 */
public class DollItemRenderer implements NoDataSpecialModelRenderer {

    private static final Identifier TEXTURE = EclipseConstants.id("textures/entity/doll/doll_0.png");

    private final DollModel model;

    public DollItemRenderer(DollModel model) {
        this.model = model;
        // The pose is set once on the part fields and nothing resets it later, so this model
        // instance must not also be animated by setupAnim.
        poseCuteRest(this.model);
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector submitNodeCollector,
                       int packedLight, int packedOverlay, boolean foil, int outlineColor) {
        // Center in the item's block space, flip into model orientation, then shift to
        // the model's center height.
        poseStack.pushPose();
        // The three steps must stay in this order and match getExtents, or the GUI bounds will not
        // line up with what is drawn.
        poseStack.translate(0.5F, 0.5F, 0.5F);
        // Flipping X and Y turns the model upright and facing the viewer, since model space has Y
        // pointing down.
        poseStack.scale(-1.0F, -1.0F, 1.0F);
        // A -1.02 shift in flipped space moves the model so its body lands inside the item cube.
        poseStack.translate(0.0F, -1.02F, 0.0F);
        submitNodeCollector.submitModelPart(
                model.root(), poseStack, model.renderType(TEXTURE),
                packedLight, packedOverlay, null, false, foil, -1, null, outlineColor);
        poseStack.popPose();
    }

    @Override
    public void getExtents(Consumer<Vector3fc> output) {
        // Same transform as submit, so the reported extents match the drawn model.
        PoseStack poseStack = new PoseStack();
        poseStack.translate(0.5F, 0.5F, 0.5F);
        poseStack.scale(-1.0F, -1.0F, 1.0F);
        poseStack.translate(0.0F, -1.02F, 0.0F);
        model.root().getExtentsForGui(poseStack, output);
    }

    /**
     * Bakes a relaxed resting pose into the item model: arms slightly out from her sides
     * and a small head tilt.
     */
    private static void poseCuteRest(DollModel doll) {
        ModelPart root = doll.root();
        root.getChild("right_arm").zRot = 0.12F;
        root.getChild("left_arm").zRot = -0.12F;
        root.getChild("head").xRot = 0.06F;
        root.getChild("head").zRot = 0.05F;
    }

    public record Unbaked() implements NoDataSpecialModelRenderer.Unbaked {
        public static final MapCodec<Unbaked> MAP_CODEC = MapCodec.unit(new Unbaked());

        @Override
        public MapCodec<Unbaked> type() {
            return MAP_CODEC;
        }

        @Override
        public DollItemRenderer bake(SpecialModelRenderer.BakingContext context) {
            // Each bake builds a new model, so the pose set in the constructor stays local to this
            // renderer.
            return new DollItemRenderer(new DollModel(context.entityModelSet().bakeLayer(DollModel.LAYER)));
        }
    }
}
