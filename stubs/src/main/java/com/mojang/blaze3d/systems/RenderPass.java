// Stand-in for blaze3d's render pass: takes its bindings and draws nothing.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;

public final class RenderPass implements AutoCloseable {
    private boolean closed;

    RenderPass() {
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("Render pass is closed");
        }
    }

    public void setPipeline(RenderPipeline pipeline) {
        checkOpen();
    }

    public void setUniform(String name, GpuBuffer buffer) {
        checkOpen();
    }

    public void setUniform(String name, GpuBufferSlice slice) {
        checkOpen();
    }

    public void bindTexture(String name, GpuTextureView view, GpuSampler sampler) {
        checkOpen();
    }

    public void setVertexBuffer(int slot, GpuBuffer buffer) {
        checkOpen();
    }

    public void setIndexBuffer(GpuBuffer buffer, VertexFormat.IndexType type) {
        checkOpen();
    }

    /**
     * Draw calls only check that the pass is open; blaze3d records the draw with the bound
     * pipeline, buffers and textures.
     */
    public void draw(int firstVertex, int vertexCount) {
        checkOpen();
    }

    public void drawIndexed(int baseVertex, int firstIndex, int indexCount, int instanceCount) {
        checkOpen();
    }

    @Override
    public void close() {
        closed = true;
    }
}
