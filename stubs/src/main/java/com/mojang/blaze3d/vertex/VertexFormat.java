// Stand-in for blaze3d's vertex format: its name and vertex size in bytes.
package com.mojang.blaze3d.vertex;

public final class VertexFormat {
    private final String name;
    private final int vertexSize;

    public VertexFormat(String name, int vertexSize) {
        this.name = name;
        this.vertexSize = vertexSize;
    }

    public int getVertexSize() {
        return vertexSize;
    }

    @Override
    public String toString() {
        return "VertexFormat[" + name + "]";
    }

    public enum Mode {
        QUADS
    }

    public enum IndexType {
        INT
    }
}
