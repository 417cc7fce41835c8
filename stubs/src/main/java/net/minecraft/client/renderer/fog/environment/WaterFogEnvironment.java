// Stand-in for the game's underwater fog environment.
package net.minecraft.client.renderer.fog.environment;

public class WaterFogEnvironment extends FogEnvironment {
}
