// Stand-in for the game's sky renderer (named by a mixin; nothing is drawn).
package net.minecraft.client.renderer;

public class SkyRenderer {
}
