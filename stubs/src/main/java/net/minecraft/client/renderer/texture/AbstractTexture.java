// Stand-in for the game's texture: a GPU texture view and its sampler, no pixels.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

public class AbstractTexture {
    private final GpuTextureView textureView;

    public AbstractTexture(String label) {
        // Every texture here is a 1x1 view; no image data is loaded.
        this.textureView = new GpuTextureView(new GpuTexture(label, 1, 1));
    }

    public GpuTextureView getTextureView() {
        return textureView;
    }

    public GpuSampler getSampler() {
        return RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
    }
}
