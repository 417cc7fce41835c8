/*
 * Keeps one skybox per dimension key, filled by an idempotent bootstrap that registers the
 * Overworld sky, and holds one swappable reader for per-frame sky extras. Lookups return null for
 * a null or unregistered dimension. frameData never returns null: it falls back to
 * SkyExtra.MISSING before a reader is bound and whenever the reader yields null.
 */
package com.solnolix.client;

import com.solnolix.util.EclipseLog;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * The per-dimension skybox registry.
 *
 * EclipseSkyEffects takes the Overworld.
 */
public final class EclipseSkyboxes {
	private EclipseSkyboxes() {}

	/** One skybox per dimension; the first registration wins. */
	private static final Map<ResourceKey<Level>, EclipseSkybox> BY_DIMENSION = new LinkedHashMap<>();

	/** Makes bootstrap idempotent. */
	private static boolean bootstrapped;

	public static void bootstrap() {
		if (bootstrapped) return;
		bootstrapped = true;
		register(Level.OVERWORLD, EclipseSkyEffects.INSTANCE);
		EclipseLog.debug("[Sky] {} dimension skybox(es) registered", BY_DIMENSION.size());
	}

	/**
	 * putIfAbsent keeps the earlier entry, and re-registering the same instance stays silent
	 * because the warning fires only for a different skybox.
	 */
	public static void register(ResourceKey<Level> dimension, EclipseSkybox skybox) {
		EclipseSkybox existing = BY_DIMENSION.putIfAbsent(dimension, skybox);
		if (existing != null && existing != skybox) {
			EclipseLog.warn("[Sky] {} already has skybox {}; ignoring {}",
					dimension.identifier(), existing.id(), skybox.id());
		}
	}

	public static EclipseSkybox forDimension(ResourceKey<Level> dimension) {
		return dimension == null ? null : BY_DIMENSION.get(dimension);
	}

	/**
	 * Read-only view backed by the live map, so later registrations show through in registration
	 * order.
	 */
	public static Map<ResourceKey<Level>, EclipseSkybox> registered() {
		return Collections.unmodifiableMap(BY_DIMENSION);
	}

	/** Supplies per-frame sky data; SkyExtra.MISSING until a reader is bound. */
	private static FrameDataReader reader = state -> SkyExtra.MISSING;

	/**
	 * A null reader is ignored, leaving the previous reader bound.
	 */
	public static void bindFrameDataReader(FrameDataReader dataReader) {
		if (dataReader != null) reader = dataReader;
	}

	public static SkyExtra frameData(LevelRenderState levelRenderState) {
		SkyExtra extra = reader.read(levelRenderState);
		return extra == null ? SkyExtra.MISSING : extra;
	}

	public interface FrameDataReader {
		SkyExtra read(LevelRenderState levelRenderState);
	}

}
