// Stand-in for the game's fog environment (which kind of fog applies to the frame).
package net.minecraft.client.renderer.fog.environment;

public abstract class FogEnvironment {
}
