/*
 * Bakes the doll model, poses it at distortion tier 3 and checks that the top of the neck lies
 * inside the head's vertical span. Each part's vertices are measured through getExtentsForGui.
 */
package com.solnolix.client.entity;

import static org.junit.Assert.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;

import org.junit.Test;

public class DollModelTest {

    /** The part's lowest and highest model y (y grows downward). */
    private static float[] spanY(ModelPart part) {
        // Starts at opposite extremes so the first vertex sets both ends. Every vertex y is then
        // scaled by 16 before it is compared.
        float[] span = {Float.MAX_VALUE, -Float.MAX_VALUE};
        part.getExtentsForGui(new PoseStack(), v -> {
            span[0] = Math.min(span[0], v.y() * 16.0F);
            span[1] = Math.max(span[1], v.y() * 16.0F);
        });
        return span;
    }

    @Test
    public void atTierThreeTheLongNeckCarriesTheHead() {
        DollModel model = new DollModel(DollModel.createBodyLayer().bakeRoot());
        DollRenderState state = new DollRenderState();
        state.distortionTier = 3;
        // The parts are measured after setupAnim, so they are read as posed for tier 3.
        model.setupAnim(state);
        float[] head = spanY(model.head);
        float[] neck = spanY(model.neck);
        assertTrue("neck top " + neck[0] + " within head " + head[0] + ".." + head[1],
                neck[0] > head[0] && neck[0] < head[1]);
    }
}
