// Stand-in for GeckoLib's render layer.
package com.geckolib.renderer.layer;

import com.geckolib.renderer.GeoRenderer;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

public abstract class GeoRenderLayer<T, O, R extends EntityRenderState> {
    protected final GeoRenderer<T, O, R> renderer;

    protected GeoRenderLayer(GeoRenderer<T, O, R> renderer) {
        this.renderer = renderer;
    }
}
