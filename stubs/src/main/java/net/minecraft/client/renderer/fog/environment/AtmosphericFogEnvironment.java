// Stand-in for the game's open-air fog environment.
package net.minecraft.client.renderer.fog.environment;

public class AtmosphericFogEnvironment extends FogEnvironment {
}
