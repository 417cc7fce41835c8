// Stand-in for the game's level renderer (a mixin target; nothing is drawn).
package net.minecraft.client.renderer;

public class LevelRenderer {
}
