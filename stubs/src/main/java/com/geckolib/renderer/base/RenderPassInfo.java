// Stand-in for GeckoLib's render pass info: the render state being drawn.
package com.geckolib.renderer.base;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

public record RenderPassInfo<R extends EntityRenderState>(R renderState) {
}
