// Stand-in for Minecraft's tree grower.
package net.minecraft.world.level.block.grower;

/**
 * Holds only a name; grows no tree.
 */
public record TreeGrower(String name) {
    public static final TreeGrower OAK = new TreeGrower("oak");
}
