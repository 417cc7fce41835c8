// Stand-in for Minecraft's container user: whoever opens a container, such as a player.
package net.minecraft.world.entity;

public interface ContainerUser {
}
