// Stand-in for blaze3d's built-in vertex formats.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    public static final VertexFormat POSITION = new VertexFormat("position", 12);

    private DefaultVertexFormat() {
    }
}
