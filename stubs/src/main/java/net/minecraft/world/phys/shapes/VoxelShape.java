// Stand-in for Minecraft's block shape: one box in block units (0..1), or none.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

public class VoxelShape {
    public static final VoxelShape BLOCK = new VoxelShape(new AABB(0, 0, 0, 1, 1, 1));
    public static final VoxelShape EMPTY = new VoxelShape(null);

    private final AABB box;

    public VoxelShape(AABB box) {
        this.box = box;
    }

    public boolean isEmpty() { return box == null; }

    /**
     * Null for EMPTY here, where the game throws for an empty shape.
     */
    public AABB bounds() { return box; }
}
