// Stand-in for blaze3d's texture view.
package com.mojang.blaze3d.textures;

public record GpuTextureView(GpuTexture texture) {
}
