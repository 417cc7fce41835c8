package com.solnolix.client.entity;

import com.solnolix.core.EclipseConstants;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

/**
 * The doll's model: a flat set of head, neck, body, arms and legs, increasingly distorted
 * with each distortion tier.
 */
public class DollModel extends EntityModel<DollRenderState> {

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(EclipseConstants.id("doll"), "main");

    /** Head pivot Y at rest. */
    private static final float HEAD_Y = 15.0F;

    protected final ModelPart head;
    protected final ModelPart neck;
    protected final ModelPart body;
    protected final ModelPart rightArm;
    protected final ModelPart leftArm;
    protected final ModelPart rightLeg;
    protected final ModelPart leftLeg;

    public DollModel(ModelPart root) {
        super(root);
        this.head = root.getChild("head");
        this.neck = root.getChild("neck");
        this.body = root.getChild("body");
        this.rightArm = root.getChild("right_arm");
        this.leftArm = root.getChild("left_arm");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // soft and puff are equal today; they stay separate so torso and limbs can be tuned apart.
        CubeDeformation soft = new CubeDeformation(0.35F); // smooth silhouette
        // Slightly inflated limbs.
        CubeDeformation puff = new CubeDeformation(0.35F);
        root.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-3.5F, -6.0F, -3.0F, 7.0F, 6.0F, 6.0F, soft),
                PartPose.offset(0.0F, HEAD_Y, 0.0F));
        // Neck: hidden below tier 3, stretched at tier 3.
        root.addOrReplaceChild("neck", CubeListBuilder.create()
                .texOffs(16, 13).addBox(-1.5F, -4.0F, -1.5F, 3.0F, 4.0F, 3.0F,
                        new CubeDeformation(0.1F)),
                PartPose.offset(0.0F, 15.0F, 0.0F));
        root.addOrReplaceChild("body", CubeListBuilder.create()
                .texOffs(0, 13).addBox(-2.5F, 0.0F, -1.5F, 5.0F, 5.0F, 3.0F, soft),
                PartPose.offset(0.0F, 15.0F, 0.0F));
        root.addOrReplaceChild("right_arm", CubeListBuilder.create()
                .texOffs(28, 0).addBox(-2.0F, -0.5F, -1.0F, 2.0F, 4.0F, 2.0F, puff),
                PartPose.offset(-2.5F, 15.5F, 0.0F));
        root.addOrReplaceChild("left_arm", CubeListBuilder.create()
                .texOffs(28, 8).addBox(0.0F, -0.5F, -1.0F, 2.0F, 4.0F, 2.0F, puff),
                PartPose.offset(2.5F, 15.5F, 0.0F));
        root.addOrReplaceChild("right_leg", CubeListBuilder.create()
                .texOffs(40, 0).addBox(-1.0F, 0.0F, -1.0F, 2.0F, 4.0F, 2.0F, puff),
                PartPose.offset(-1.3F, 20.0F, 0.0F));
        root.addOrReplaceChild("left_leg", CubeListBuilder.create()
                .texOffs(40, 8).addBox(-1.0F, 0.0F, -1.0F, 2.0F, 4.0F, 2.0F, puff),
                PartPose.offset(1.3F, 20.0F, 0.0F));

        // Every texOffs above must fit in this 64x32 texture.
        return LayerDefinition.create(mesh, 64, 32);
    }

    @Override
    public void setupAnim(DollRenderState state) {
        super.setupAnim(state);
        int tier = state.distortionTier;
        float t = state.ageInTicks;

        // The neck is only shown at tier 3.
        this.neck.visible = tier >= 3;

        // Gaze: the head follows the look direction, and while she stands still it
        // periodically drifts into a slow wander of its own with a gentle nod.
        float playerYaw = state.yRot * Mth.DEG_TO_RAD;
        // Speed 0 gives idle=1, and any speed of 0.125 or more gives idle=0.
        float idle = 1.0F - Mth.clamp(state.walkAnimationSpeed * 8.0F, 0.0F, 1.0F);
        // Only the stretch where sin(t*0.011) is above 0.45 drifts, reaching 1 at about 0.83, so
        // the head wanders for a fraction of each roughly 571-tick cycle.
        float drift = Mth.clamp((Mth.sin(t * 0.011F) - 0.45F) * 2.6F, 0.0F, 1.0F) * idle;
        float wanderYaw = Mth.sin(t * 0.023F) * 0.90F + Mth.sin(t * 0.007F) * 0.40F;
        // At drift 0 the head follows the look yaw exactly; at 1 it follows only the wander, plus
        // a small sway either way.
        this.head.yRot = Mth.lerp(drift, playerYaw, wanderYaw) + Mth.sin(t * 0.05F) * 0.05F;
        this.head.xRot = state.xRot * Mth.DEG_TO_RAD * (1.0F - drift)
                + drift * (0.10F + Mth.sin(t * 0.017F) * 0.12F);

        // Stride: legs swing in opposite phases with the walk animation, arms counter-swing
        // at reduced amplitude; zero speed rests them.
        float swing = Mth.cos(state.walkAnimationPos * 0.7F) * 1.3F * state.walkAnimationSpeed;
        this.rightLeg.xRot = swing;
        this.leftLeg.xRot = -swing;
        this.rightArm.xRot = -swing * 0.4F;
        this.leftArm.xRot = swing * 0.4F;

        // Idle life: a breathing stretch of the body and small arm sways so she is never a
        // statue while you watch.
        float breath = Mth.sin(t * 0.10F) * 0.04F;
        // Scale is set every frame because model parts keep the last value set; tier 3 overrides
        // it below.
        this.body.yScale = 1.0F + breath; // breathe tall
        this.body.zScale = 1.2F;
        this.head.y = HEAD_Y - breath * 2.0F;
        this.head.zRot = Mth.sin(t * 0.06F) * 0.07F; // an absent head-tilt
        this.rightArm.xRot += Mth.sin(t * 0.08F) * 0.10F;
        this.leftArm.xRot += Mth.sin(t * 0.08F + 0.6F) * 0.10F;
        // Arms hang slightly out from her sides.
        this.rightArm.zRot = 0.10F;
        this.leftArm.zRot = -0.10F;

        // Signs of distortion: limbs stretch longer with each tier.
        float limbStretch = tier >= 2 ? 1.9F : tier == 1 ? 1.25F : 1.0F;
        this.rightArm.yScale = limbStretch;
        this.leftArm.yScale = limbStretch;
        this.rightLeg.yScale = limbStretch;
        this.leftLeg.yScale = limbStretch;

        // From tier 2 the head is over-large and sways at a crooked tilt.
        boolean wrong = tier >= 2;
        float headScale = wrong ? 1.18F : 1.0F;
        this.head.xScale = headScale;
        this.head.yScale = headScale;
        this.head.zScale = headScale;
        if (wrong) {
            // Replaces the idle tilt set above.
            this.head.zRot = 0.28F + Mth.sin(t * 0.05F) * 0.13F;
        }

        // Tier 3: a shrunken head on a long neck, an elongated body and long thin limbs,
        // with a constant tremble over everything and the head tracking the look direction.
        if (tier >= 3) {
            // Two sine waves at unrelated rates give a tremble of at most ±0.032 rad that does not
            // visibly repeat.
            float tremor = Mth.sin(t * 0.55F) * 0.020F + Mth.sin(t * 1.7F) * 0.012F;
            float hs = 0.82F;
            this.head.xScale = hs;
            this.head.yScale = hs;
            this.head.zScale = hs;
            // Long thin neck.
            this.neck.yScale = 2.5F;
            this.neck.xScale = 0.8F;
            this.neck.zScale = 0.8F;
            this.body.xScale = 0.72F;
            this.body.yScale = 3.0F;
            this.body.zScale = 0.95F;
            this.body.zRot = tremor * 0.5F;
            // Long thin arms at her sides, trembling.
            this.rightArm.yScale = 2.7F;
            this.leftArm.yScale = 2.5F;
            this.rightArm.xScale = 0.60F;
            this.rightArm.zScale = 0.60F;
            this.leftArm.xScale = 0.60F;
            this.leftArm.zScale = 0.60F;
            this.rightArm.x = -1.7F; // near the body side
            this.leftArm.x = 1.7F;
            // Nearly parallel to the body; trembling.
            this.rightArm.xRot = 0.03F;
            this.leftArm.xRot = -0.03F;
            this.rightArm.zRot = 0.05F + tremor;
            this.leftArm.zRot = -0.08F - tremor;
            // Long thin legs.
            this.rightLeg.yScale = 2.9F;
            this.leftLeg.yScale = 2.7F;
            this.rightLeg.xScale = 0.62F;
            this.rightLeg.zScale = 0.62F;
            this.leftLeg.xScale = 0.62F;
            this.leftLeg.zScale = 0.62F;

            float rawYaw = state.yRot * Mth.DEG_TO_RAD;
            float listen = state.listenTilt; // the "are you still there?" tilt while listening
            // Head follows the look direction with a constant lean and tremble, plus the
            // listening tilt.
            this.head.yRot = rawYaw + tremor;
            // Added on top of the damped look pitch from the gaze step; yaw instead ignores the
            // drift and wander.
            this.head.xRot += 0.05F + listen * 0.15F;
            this.head.zRot = 0.04F + tremor + listen;
            this.head.y = HEAD_Y - 10.0F; // 15 - 10 = 5, the top of the neck
            this.neck.zRot = tremor * 1.4F + listen * 0.55F;
            // The neck pivot sits at the rest head height, so the raised head (5) sits on top
            // of the neck stretched to 2.5 × 4 = 10 units.
            this.neck.y = HEAD_Y;
        }
    }
}
