// Stand-in for Minecraft's item-like.
package net.minecraft.world.level;

/**
 * No asItem, unlike Minecraft.
 */
public interface ItemLike {
}
