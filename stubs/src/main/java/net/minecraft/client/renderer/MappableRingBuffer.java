// Stand-in for the game's ring of mappable buffers: one is current, rotate() moves to the next.
package net.minecraft.client.renderer;

import java.util.function.Supplier;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;

public class MappableRingBuffer implements AutoCloseable {
    private static final int BUFFER_COUNT = 3;
    private final GpuBuffer[] buffers = new GpuBuffer[BUFFER_COUNT];
    private int current;

    public MappableRingBuffer(Supplier<String> label, int usage, int size) {
        for (int i = 0; i < BUFFER_COUNT; i++) {
            int index = i;
            buffers[i] = RenderSystem.getDevice().createBuffer(() -> label.get() + " #" + index, usage, size);
        }
    }

    public GpuBuffer currentBuffer() {
        return buffers[current];
    }

    /**
     * Unlike the game's ring, this waits on no fence before reusing the next buffer.
     */
    public void rotate() {
        current = (current + 1) % BUFFER_COUNT;
    }

    @Override
    public void close() {
        for (GpuBuffer buffer : buffers) {
            buffer.close();
        }
    }
}
