// Stand-in for GeckoLib's glowmask layer (draws nothing here).
package com.geckolib.renderer.layer.builtin;

import com.geckolib.renderer.GeoRenderer;
import com.geckolib.renderer.layer.GeoRenderLayer;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

public class AutoGlowingGeoLayer<T, O, R extends EntityRenderState> extends GeoRenderLayer<T, O, R> {
    public AutoGlowingGeoLayer(GeoRenderer<T, O, R> renderer) {
        super(renderer);
    }
}
