// Stand-in for the game's per-draw uniform writer: packs the transform block into a small buffer.
package net.minecraft.client.renderer;

import java.nio.ByteBuffer;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;

import org.joml.Matrix4fc;
import org.joml.Vector3fc;
import org.joml.Vector4fc;

public final class DynamicUniforms {
    private static final int TRANSFORM_SIZE = 160;

    public GpuBufferSlice writeTransform(Matrix4fc modelView, Vector4fc colorModulator, Vector3fc modelOffset,
                                         Matrix4fc textureMatrix) {
        // Each call makes a new buffer here; the game writes into shared per-frame uniform
        // storage.
        GpuBuffer buffer = RenderSystem.getDevice().createBuffer(() -> "Dynamic Transforms",
                GpuBuffer.USAGE_UNIFORM, TRANSFORM_SIZE);
        ByteBuffer data = buffer.data();
        modelView.get(0, data);
        colorModulator.get(64, data);
        modelOffset.get(80, data);
        textureMatrix.get(96, data);
        return new GpuBufferSlice(buffer, 0, TRANSFORM_SIZE);
    }
}
