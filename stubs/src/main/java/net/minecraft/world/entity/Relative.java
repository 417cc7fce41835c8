// Stand-in for Minecraft's relative teleport parts.
package net.minecraft.world.entity;

/**
 * Minecraft also has DELTA_X, DELTA_Y, DELTA_Z parts.
 */
public enum Relative {
    X,
    Y,
    Z,
    Y_ROT,
    X_ROT
}
