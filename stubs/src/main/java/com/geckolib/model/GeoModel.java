// Stand-in for GeckoLib's model (no geometry is loaded by the stand-in).
package com.geckolib.model;

public abstract class GeoModel<T> {
}
