// Stand-in for GeckoLib's built-in animation helpers.
package com.geckolib.constant;

import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.RenderPassInfo;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.util.Mth;

public final class DefaultAnimations {
    private DefaultAnimations() {
    }

    /** Turns the named bone (if the model has it) to the render state's look direction. */
    public static void hardcodedHeadRotation(RenderPassInfo<?> renderPassInfo, BoneSnapshots boneSnapshots,
                                             String boneName) {
        if (!(renderPassInfo.renderState() instanceof LivingEntityRenderState state)) {
            return;
        }
        boneSnapshots.get(boneName).ifPresent(bone -> {
            bone.setRotX(-state.xRot * Mth.DEG_TO_RAD);
            bone.setRotY(-state.yRot * Mth.DEG_TO_RAD);
        });
    }
}
