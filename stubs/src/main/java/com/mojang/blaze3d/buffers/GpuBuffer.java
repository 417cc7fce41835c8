// Stand-in for blaze3d's GPU buffer: plain memory of the given size, nothing uploaded.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GpuBuffer implements AutoCloseable {
    public static final int USAGE_MAP_WRITE = 2;
    public static final int USAGE_VERTEX = 32;
    public static final int USAGE_INDEX = 64;
    public static final int USAGE_UNIFORM = 128;

    private final String label;
    private final int usage;
    private final ByteBuffer data;
    private boolean closed;

    public GpuBuffer(String label, int usage, int size) {
        this.label = label;
        this.usage = usage;
        this.data = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
    }

    public int usage() {
        return usage;
    }

    public long size() {
        return data.capacity();
    }

    public ByteBuffer data() {
        return data.duplicate().clear().order(ByteOrder.nativeOrder());
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        // Only marks the buffer closed; the direct memory stays allocated, unlike blaze3d, whose
        // close releases the GPU buffer.
        closed = true;
    }

    @Override
    public String toString() {
        return "GpuBuffer[" + label + "]";
    }

    public record MappedView(ByteBuffer data) implements AutoCloseable {
        @Override
        public void close() {
        }
    }
}
