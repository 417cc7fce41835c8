// Stand-in for GeckoLib's renderer contract: render data and bone adjustments for one pass.
package com.geckolib.renderer;

import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.RenderPassInfo;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

public interface GeoRenderer<T, O, R extends EntityRenderState> {
    default void addRenderData(T animatable, O relatedObject, R renderState, float partialTick) {
    }

    default void adjustModelBonesForRender(RenderPassInfo<R> renderPassInfo, BoneSnapshots boneSnapshots) {
    }
}
