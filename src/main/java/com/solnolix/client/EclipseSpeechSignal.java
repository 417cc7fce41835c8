package com.solnolix.client;

/**
 * A listening tilt: full at the moment she speaks, fading linearly to nothing over HOLD_SECONDS.
 */
public final class EclipseSpeechSignal {
	private EclipseSpeechSignal() {}

	/** Seconds the tilt takes to fade out after speech. */
	private static final float HOLD_SECONDS = 4.0F;

	/** Tilt at the moment of speech. */
	private static final float PITCH_RADIANS = 0.45F;

	/**
	 * Starts 100 seconds in the past, so the tilt is 0 before the first ping.
	 */
	private static long lastSpokeMs = -100_000L;

	/** Marks the moment she spoke. */
	public static void ping() {
		lastSpokeMs = System.currentTimeMillis();
	}

	/** The current tilt; 0 outside the hold window. */
	public static float listenTilt() {
		float secs = (System.currentTimeMillis() - lastSpokeMs) / 1000.0F;
		// A negative gap, from the wall clock moving backwards, also gives 0.
		if (secs < 0 || secs > HOLD_SECONDS) return 0.0F;
		// Linear fade, for example 2 s after speech: 0.45 × (1 − 2/4) = 0.225 rad.
		return PITCH_RADIANS * (1.0F - secs / HOLD_SECONDS);
	}
}
