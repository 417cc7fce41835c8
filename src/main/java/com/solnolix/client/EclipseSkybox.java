package com.solnolix.client;

import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4fc;

/**
 * A custom sky for one dimension.
 */
public interface EclipseSkybox {
	/** This skybox's identifier. */
	Identifier id();

	/**
	 * Draw the sky, or decline.
	 * @return true if the skybox took the frame, false to send it to vanilla.
	 */
	boolean renderSky(LevelRenderState levelRenderState, SkyRenderState skyRenderState,
					  Matrix4fc modelViewMatrix, Runnable setupFog);
}
