package com.solnolix.client.entity;

import com.solnolix.core.EclipseConstants;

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
 * The monster as a vanilla model built on {@link DollModel}: head with two antlers, neck, body,
 * arms and legs. Every limb is a {@link ModelPart} whose rotations are set in
 * {@link #setupAnim} (gait, tremor, head look, listen tilt, attack).
 */
public class MonsterModel extends DollModel {

    /** Its own layer: same {@link com.solnolix.entity.doll.DollEntity}, different shape. */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(EclipseConstants.id("monster"), "main");

    /**
     * Parts are looked up by the names createBodyLayer gives them, so the child names there must
     * match what DollModel reads.
     */
    public MonsterModel(ModelPart root) {
        super(root);
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        CubeDeformation none = CubeDeformation.NONE;

        // Offsets are in model pixels with y growing downward; the head sits at -12, above the
        // neck that starts at -4 and extends 8 up.
        PartDefinition head = root.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-2, -4, -2, 4, 4, 4, none)   // cranium
                .texOffs(0, 9).addBox(-1, -2.5f, -3.5f, 2, 2, 2, none), // snout, reaching forward
                PartPose.offset(0, -12, 0));
        // forked antlers, attached to the head so they ride with it.
        head.addOrReplaceChild("right_antler", antler(-1), PartPose.offsetAndRotation(-1.6f, -3.5f, -0.5f, -0.3f, 0, -0.5f));
        // Mirrors the right antler: the x offset and z rotation flip sign, and antler(1) flips the
        // branch boxes.
        head.addOrReplaceChild("left_antler", antler(1), PartPose.offsetAndRotation(1.6f, -3.5f, -0.5f, -0.3f, 0, 0.5f));
        root.addOrReplaceChild("neck", CubeListBuilder.create()
                .texOffs(0, 15).addBox(-1, -8, -1, 2, 8, 2, none), PartPose.offset(0, -4, 0));
        root.addOrReplaceChild("body", CubeListBuilder.create()
                .texOffs(18, 0).addBox(-2.5f, 0, -1.5f, 5, 13, 3, none), PartPose.offset(0, -4, 0));
        root.addOrReplaceChild("right_arm", CubeListBuilder.create()
                .texOffs(0, 22).addBox(-1, 0, -1, 2, 15, 2, none), PartPose.offset(-3, -3, 0));
        root.addOrReplaceChild("left_arm", CubeListBuilder.create()
                .texOffs(10, 22).addBox(-1, 0, -1, 2, 15, 2, none), PartPose.offset(3, -3, 0));
        root.addOrReplaceChild("right_leg", CubeListBuilder.create()
                .texOffs(20, 22).addBox(-1, 0, -1, 2, 15, 2, none), PartPose.offset(-1.3f, 9, 0));
        root.addOrReplaceChild("left_leg", CubeListBuilder.create()
                .texOffs(30, 22).addBox(-1, 0, -1, 2, 15, 2, none), PartPose.offset(1.3f, 9, 0));
        // 64 by 64 must match the monster texture size, or the texOffs regions will be sampled
        // wrongly.
        return LayerDefinition.create(mesh, 64, 64);
    }

    /** one antler: an upright base and tip, two outward branches with a tine each; {@code side} picks the side. */
    private static CubeListBuilder antler(float side) {
        // Branch x origins for each side. Example: the 2 wide branch at o1 spans 0.5..2.5 on the
        // left and -2.5..-0.5 on the right, leaving the 1 wide base at -0.5..0.5 clear.
        float o1 = side > 0 ? 0.5f : -2.5f;
        float o2 = side > 0 ? 2.0f : -3.0f;
        float o3 = side > 0 ? 2.5f : -3.5f;
        return CubeListBuilder.create()
                .texOffs(40, 20).addBox(-0.5f, -7, -0.5f, 1, 7, 1)                 // base
                .texOffs(44, 20).addBox(-0.5f, -12, 0, 1, 5, 1)                    // base continued
                .texOffs(48, 20).addBox(o1, -6, -0.5f, 2, 1, 1)                    // branch 1 out
                .texOffs(48, 23).addBox(o2, -9, -0.5f, 1, 3, 1)
                .texOffs(52, 20).addBox(o1, -10, -0.5f, 2, 1, 1)                   // branch 2 out
                .texOffs(52, 23).addBox(o3, -13, -0.5f, 1, 3, 1)
                .texOffs(56, 20).addBox(-0.5f, -16, 0, 1, 4, 1);
    }

    /**
     * Order matters: gait and posture are set first, and the attack block last so it overrides the
     * arm swing.
     */
    @Override
    public void setupAnim(DollRenderState state) {
        // Without the reset, the += on body.zRot below would accumulate across frames.
        resetPose(); // part poses are mutated each frame; start clean

        // time in ticks
        float t = state.ageInTicks;
        // low-amplitude tremor: two off-phase sines, added on top of the other channels.
        float tremor = Mth.sin(t * 0.5f) * 0.02f + Mth.sin(t * 1.6f) * 0.012f;

        // legs swing opposite with the gait
        float swing = Mth.cos(state.walkAnimationPos * 0.5f) * 1.0f * state.walkAnimationSpeed;
        // walkAnimationSpeed scales the swing, so a standing monster has zero leg swing.
        rightLeg.xRot = swing;
        leftLeg.xRot = -swing;
        // arms: subtle counter-swing + a tiny search motion
        rightArm.xRot = -swing * 0.5f + Mth.sin(t * 0.06f) * 0.05f;
        // The 0.7 phase offset keeps the two arms from moving in lockstep.
        leftArm.xRot = swing * 0.5f + Mth.sin(t * 0.06f + 0.7f) * 0.05f;
        // posture: tremor sway and a slight forward neck lean
        body.zRot = tremor * 0.5f;
        // Tremor is at most 0.032 rad, about 1.8 degrees, so the 0.05 lean stays visible.
        neck.xRot = 0.05f + tremor;

        // head follows the look direction; tremor keeps it from freezing.
        float listen = state.listenTilt;
        // yRot and xRot arrive in degrees; the model parts take radians.
        head.yRot = state.yRot * Mth.DEG_TO_RAD + tremor;
        head.xRot = state.xRot * Mth.DEG_TO_RAD + 0.06f + listen * 0.18f;
        // listenTilt is used unscaled as radians here, so its range directly sets the head's roll.
        head.zRot = tremor + listen; // listen tilt + tremor
        neck.zRot = tremor * 1.3f + listen * 0.5f;
        // arms splay slightly
        rightArm.zRot = 0.04f + tremor;
        leftArm.zRot = -0.06f - tremor;

        // attack: arms swing (overrides the gait) + tilt.
        if (state.attackTime > 0.0f) {
            // attackTime runs 0..1, so attackSwing peaks at 1 halfway through the swing and returns to 0 at
            // both ends.
            float attackSwing = Mth.sin(state.attackTime * Mth.PI);
            rightArm.xRot = -1.6f * attackSwing;      // swing one arm high over the head
            leftArm.xRot = -0.5f * attackSwing;
            body.zRot += 0.12f * attackSwing;          // tilt into the lunge
        }
    }
}
