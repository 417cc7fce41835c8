// Stand-in for blaze3d's render system: the one device and its shared helpers.
package com.mojang.blaze3d.systems;

import java.util.EnumMap;
import java.util.Map;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.DynamicUniforms;

public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final SamplerCache SAMPLER_CACHE = new SamplerCache();
    private static final DynamicUniforms DYNAMIC_UNIFORMS = new DynamicUniforms();
    private static final Map<VertexFormat.Mode, AutoStorageIndexBuffer> SEQUENTIAL = new EnumMap<>(VertexFormat.Mode.class);
    private static GpuBufferSlice shaderFog;

    private RenderSystem() {
    }

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLER_CACHE;
    }

    public static DynamicUniforms getDynamicUniforms() {
        return DYNAMIC_UNIFORMS;
    }

    public static void bindDefaultUniforms(RenderPass pass) {
        if (shaderFog != null) {
            pass.setUniform("Fog", shaderFog);
        }
    }

    public static void setShaderFog(GpuBufferSlice fog) {
        shaderFog = fog;
    }

    public static AutoStorageIndexBuffer getSequentialBuffer(VertexFormat.Mode mode) {
        return SEQUENTIAL.computeIfAbsent(mode, m -> new AutoStorageIndexBuffer());
    }

    /** Index buffer for drawing quads as triangles, grown to the largest index count asked for. */
    public static final class AutoStorageIndexBuffer {
        private GpuBuffer buffer;
        private int indexCount;

        private AutoStorageIndexBuffer() {
        }

        public GpuBuffer getBuffer(int requiredIndexCount) {
            if (buffer == null || requiredIndexCount > indexCount) {
                indexCount = requiredIndexCount;
                // Sized at four bytes per index but left zeroed, whereas blaze3d fills it with
                // each quad's triangle indices.
                buffer = DEVICE.createBuffer(() -> "Auto Storage index buffer", GpuBuffer.USAGE_INDEX, requiredIndexCount * 4);
            }
            return buffer;
        }

        public VertexFormat.IndexType type() {
            // Always INT here; blaze3d picks the smallest index type that fits the count.
            return VertexFormat.IndexType.INT;
        }
    }
}
