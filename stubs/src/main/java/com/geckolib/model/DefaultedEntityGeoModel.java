// Stand-in for GeckoLib's entity model named by its asset id.
package com.geckolib.model;

import net.minecraft.resources.Identifier;

public class DefaultedEntityGeoModel<T> extends GeoModel<T> {
    private final Identifier assetSubpath;

    public DefaultedEntityGeoModel(Identifier assetSubpath) {
        this.assetSubpath = assetSubpath;
    }

    @Override
    public String toString() {
        return "DefaultedEntityGeoModel[" + assetSubpath + "]";
    }
}
