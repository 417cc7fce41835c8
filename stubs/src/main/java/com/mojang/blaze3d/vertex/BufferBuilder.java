// Stand-in for blaze3d's vertex builder: writes vertex positions into its byte buffer.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class BufferBuilder {
    private final ByteBufferBuilder builder;
    private final VertexFormat format;
    private int vertices;

    public BufferBuilder(ByteBufferBuilder builder, VertexFormat.Mode mode, VertexFormat format) {
        this.builder = builder;
        this.format = format;
    }

    public BufferBuilder addVertex(float x, float y, float z) {
        ByteBuffer buffer = builder.buffer();
        int base = vertices * format.getVertexSize();
        // Writes just the three position floats at the vertex's offset, never grows the buffer,
        // and ignores the mode, unlike blaze3d.
        buffer.putFloat(base, x).putFloat(base + 4, y).putFloat(base + 8, z);
        vertices++;
        return this;
    }

    public MeshData buildOrThrow() {
        if (vertices == 0) {
            throw new IllegalStateException("BufferBuilder was empty");
        }
        ByteBuffer data = builder.buffer().duplicate().position(0).limit(vertices * format.getVertexSize())
                .slice().order(ByteOrder.nativeOrder());
        return new MeshData(data);
    }
}
