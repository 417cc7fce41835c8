// Stand-in for the game's model part: a named tree of boxes with a pose; nothing is drawn.
package net.minecraft.client.model.geom;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.Consumer;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1.0F;
    public float yScale = 1.0F;
    public float zScale = 1.0F;
    public boolean visible = true;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        // Map.copyOf gives the children no fixed order, so getAllParts and getExtentsForGui visit
        // them in any order; the game's part keeps the map it is given.
        this.cubes = List.copyOf(cubes);
        this.children = Map.copyOf(children);
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) {
            throw new NoSuchElementException("Can't find part " + name);
        }
        return child;
    }

    public void setInitialPose(PartPose pose) {
        this.initialPose = pose;
    }

    public void loadPose(PartPose pose) {
        x = pose.x();
        y = pose.y();
        z = pose.z();
        xRot = pose.xRot();
        yRot = pose.yRot();
        zRot = pose.zRot();
        xScale = 1.0F;
        yScale = 1.0F;
        zScale = 1.0F;
    }

    public void resetPose() {
        loadPose(initialPose);
    }

    public List<ModelPart> getAllParts() {
        List<ModelPart> parts = new ArrayList<>();
        parts.add(this);
        for (ModelPart child : children.values()) {
            parts.addAll(child.getAllParts());
        }
        return parts;
    }

    /** Hands out every corner of every visible box, in the pose stack's space (parts are in 1/16 units). */
    public void getExtentsForGui(PoseStack poseStack, Consumer<Vector3fc> output) {
        if (!visible) {
            return;
        }
        poseStack.pushPose();
        poseStack.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) {
            poseStack.pose().rotateZYX(zRot, yRot, xRot);
        }
        if (xScale != 1.0F || yScale != 1.0F || zScale != 1.0F) {
            poseStack.scale(xScale, yScale, zScale);
        }
        Matrix4f pose = poseStack.pose();
        for (Cube cube : cubes) {
            for (int corner = 0; corner < 8; corner++) {
                float cx = (corner & 1) == 0 ? cube.minX() : cube.maxX();
                float cy = (corner & 2) == 0 ? cube.minY() : cube.maxY();
                float cz = (corner & 4) == 0 ? cube.minZ() : cube.maxZ();
                output.accept(pose.transformPosition(new Vector3f(cx / 16.0F, cy / 16.0F, cz / 16.0F)));
            }
        }
        for (ModelPart child : children.values()) {
            child.getExtentsForGui(poseStack, output);
        }
        poseStack.popPose();
    }

    /**
     * Only the box bounds are kept; the game's cube also holds its textured faces.
     */
    public record Cube(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
    }
}
