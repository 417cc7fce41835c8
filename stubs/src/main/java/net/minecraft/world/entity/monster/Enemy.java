// Stand-in for Minecraft's hostile marker.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
