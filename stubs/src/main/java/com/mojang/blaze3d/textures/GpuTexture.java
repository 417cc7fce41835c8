// Stand-in for blaze3d's GPU texture: a label and a size, no pixels.
package com.mojang.blaze3d.textures;

public class GpuTexture implements AutoCloseable {
    private final String label;
    private final int width;
    private final int height;
    private boolean closed;

    public GpuTexture(String label, int width, int height) {
        this.label = label;
        this.width = width;
        this.height = height;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        // Only marks the texture closed; unlike blaze3d, no GPU memory is released.
        closed = true;
    }

    @Override
    public String toString() {
        return "GpuTexture[" + label + " " + width + "x" + height + "]";
    }
}
