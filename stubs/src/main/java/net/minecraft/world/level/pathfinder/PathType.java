// Stand-in for Minecraft's path node types.
package net.minecraft.world.level.pathfinder;

public enum PathType {
    WATER
}
