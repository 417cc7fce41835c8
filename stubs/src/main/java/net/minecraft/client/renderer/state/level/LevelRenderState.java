// Stand-in for the game's per-frame level render state (with NeoForge's render data and custom sky hook).
package net.minecraft.client.renderer.state.level;

import java.util.IdentityHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.minecraft.util.context.ContextKey;
import net.neoforged.neoforge.client.CustomSkyboxRenderer;

public class LevelRenderState {
    public final SkyRenderState skyRenderState = new SkyRenderState();
    public final CameraRenderState cameraRenderState = new CameraRenderState();
    public CustomSkyboxRenderer customSkyboxRenderer;
    private final Map<ContextKey<?>, Object> renderData = new IdentityHashMap<>();
    private final Map<RenderStateDataKey<?>, Object> fabricData = new IdentityHashMap<>();

    public <T> void setRenderData(ContextKey<T> key, T data) {
        renderData.put(key, data);
    }

    public <T> void setData(RenderStateDataKey<T> key, T data) {
        fabricData.put(key, data);
    }

    @SuppressWarnings("unchecked")
    public <T> T getDataOrDefault(RenderStateDataKey<T> key, T defaultValue) {
        return fabricData.containsKey(key) ? (T) fabricData.get(key) : defaultValue;
    }

    @SuppressWarnings("unchecked")
    public <T> T getRenderDataOrDefault(ContextKey<T> key, T defaultValue) {
        return renderData.containsKey(key) ? (T) renderData.get(key) : defaultValue;
    }
}
