// Stand-in for Minecraft's entity poses.
package net.minecraft.world.entity;

/**
 * STANDING only; Minecraft also has SLEEPING, SWIMMING and more.
 */
public enum Pose {
    STANDING
}
