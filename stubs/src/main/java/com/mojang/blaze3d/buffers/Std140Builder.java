// Stand-in for blaze3d's std140 uniform block writer.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.lwjgl.system.MemoryStack;

public final class Std140Builder {
    private final ByteBuffer buffer;
    private final int start;

    private Std140Builder(ByteBuffer buffer) {
        this.buffer = buffer.order(ByteOrder.nativeOrder());
        this.start = buffer.position();
    }

    public static Std140Builder onStack(MemoryStack stack, int size) {
        return new Std140Builder(stack.malloc(size));
    }

    public static Std140Builder intoBuffer(ByteBuffer buffer) {
        return new Std140Builder(buffer);
    }

    public Std140Builder align(int alignment) {
        int offset = buffer.position() - start;
        int padded = (offset + alignment - 1) / alignment * alignment;
        buffer.position(start + padded);
        return this;
    }

    public Std140Builder putFloat(float v) {
        align(4);
        buffer.putFloat(v);
        return this;
    }

    public Std140Builder putVec2(float x, float y) {
        align(8);
        buffer.putFloat(x).putFloat(y);
        return this;
    }

    public Std140Builder putVec4(float x, float y, float z, float w) {
        align(16);
        buffer.putFloat(x).putFloat(y).putFloat(z).putFloat(w);
        return this;
    }

    public ByteBuffer get() {
        return buffer.duplicate().flip().position(start).order(ByteOrder.nativeOrder());
    }
}
