// Stand-in for blaze3d's command encoder: render passes and buffer maps, nothing executed.
package com.mojang.blaze3d.systems;

import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.function.Supplier;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

public final class CommandEncoder {
    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView colorTexture, OptionalInt clearColor,
                                       GpuTextureView depthTexture, OptionalDouble clearDepth) {
        // The label, textures and clear values are ignored, so unlike blaze3d nothing is cleared
        // or drawn into.
        return new RenderPass();
    }

    public GpuBuffer.MappedView mapBuffer(GpuBuffer buffer, boolean read, boolean write) {
        if (buffer.isClosed()) {
            throw new IllegalStateException("Buffer already closed");
        }
        return new GpuBuffer.MappedView(buffer.data());
    }

    public void copyTextureToTexture(GpuTexture source, GpuTexture destination, int mipLevel, int destX, int destY,
                                     int sourceX, int sourceY, int width, int height) {
    }
}
