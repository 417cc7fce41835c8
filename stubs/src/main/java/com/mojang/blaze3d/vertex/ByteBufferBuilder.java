// Stand-in for blaze3d's growable vertex byte buffer.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class ByteBufferBuilder implements AutoCloseable {
    private ByteBuffer buffer;

    private ByteBufferBuilder(int capacity) {
        this.buffer = ByteBuffer.allocateDirect(capacity).order(ByteOrder.nativeOrder());
    }

    public static ByteBufferBuilder exactlySized(int capacity) {
        return new ByteBufferBuilder(capacity);
    }

    ByteBuffer buffer() {
        return buffer;
    }

    /**
     * Frees nothing here; blaze3d's close releases the native allocation.
     */
    @Override
    public void close() {
    }
}
