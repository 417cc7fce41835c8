// Stand-in for Minecraft's food component: marks an item as something one can eat.
package net.minecraft.world.food;

public record FoodProperties() {
}
