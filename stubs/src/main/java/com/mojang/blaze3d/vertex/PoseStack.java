// Stand-in for blaze3d's pose stack: a stack of transform matrices.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;

public class PoseStack {
    private final Deque<Matrix4f> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.push(new Matrix4f());
    }

    /**
     * Only the pose matrix is copied; blaze3d's entries also carry a normal matrix.
     */
    public void pushPose() {
        poses.push(new Matrix4f(poses.peek()));
    }

    public void popPose() {
        if (poses.size() > 1) {
            poses.pop();
        }
    }

    public void translate(float x, float y, float z) {
        poses.peek().translate(x, y, z);
    }

    public void scale(float x, float y, float z) {
        poses.peek().scale(x, y, z);
    }

    public Matrix4f pose() {
        return poses.peek();
    }
}
