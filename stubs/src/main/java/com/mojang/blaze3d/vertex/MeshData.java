// Stand-in for blaze3d's built mesh.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

public final class MeshData implements AutoCloseable {
    private final ByteBuffer vertexBuffer;

    MeshData(ByteBuffer vertexBuffer) {
        this.vertexBuffer = vertexBuffer;
    }

    public ByteBuffer vertexBuffer() {
        return vertexBuffer;
    }

    /**
     * Releases nothing here, unlike blaze3d.
     */
    @Override
    public void close() {
    }
}
