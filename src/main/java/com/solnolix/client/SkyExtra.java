package com.solnolix.client;

/**
 * Per-frame sky data beyond vanilla's sky state: the game time fraction and thunder level.
 * MISSING zeroes both.
 */
public record SkyExtra(float gameTimeFraction, float thunder, EclipseSkybox skybox) {
	/**
	 * A null skybox marks the data as not coming from any bound reader.
	 */
	public static final SkyExtra MISSING = new SkyExtra(0.0F, 0.0F, null);
}
