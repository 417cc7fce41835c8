// Stand-in for Fabric API's render state data key: names one extra value kept on a render state.
package net.fabricmc.fabric.api.client.rendering.v1;

public final class RenderStateDataKey<T> {
    private RenderStateDataKey() {
    }

    public static <T> RenderStateDataKey<T> create() {
        return new RenderStateDataKey<>();
    }
}
