package com.solnolix.client;

import com.solnolix.core.EclipseConstants;
import com.solnolix.util.EclipseLog;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.util.context.ContextKey;
import net.neoforged.neoforge.client.CustomSkyboxRenderer;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;

import org.joml.Matrix4fc;

/**
 * The NeoForge half of the animated sky: nothing here knows what a sky looks like.
 *
 * <p>Once, at client setup, it registers the reader that pulls {@link SkyExtra} off the render
 * state. Per extract, it stores the frame's sky inputs on the render state and, for a dimension
 * that owns a sky, sets the level renderer's custom skybox renderer.
 *
 * <p>The yield rule: if another renderer has already claimed the sky, it is left alone.
 */
public final class EclipseSkyNeoForge {

    /** Per-frame sky inputs, carried on the render state. */
    public static final ContextKey<SkyExtra> SKY_EXTRA = new ContextKey<>(EclipseConstants.id("sky_extra"));

    /** One adapter per skybox, reused across frames. */
    private static final Map<EclipseSkybox, CustomSkyboxRenderer> ADAPTERS = new IdentityHashMap<>();

    /**
     * A latch so the yield warning is logged once per client session, not once per frame.
     */
    private static boolean yieldLogged = false;

    private EclipseSkyNeoForge() {}

    /** Registers the frame-data reader before any extract can run. */
    public static void bindFrameDataReader() {
        // Frames extracted before the writer runs, or by a state lacking the key, read
        // SkyExtra.MISSING instead of null.
        EclipseSkyboxes.bindFrameDataReader(state -> state.getRenderDataOrDefault(SKY_EXTRA, SkyExtra.MISSING));
    }

    public static void onExtract(ExtractLevelRenderStateEvent event) {
        // false: the partial tick keeps advancing while the game is paused, so the sky keeps
        // moving.
        float partialTick = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        LevelRenderState state = event.getRenderState();
        EclipseSkybox skybox = EclipseSkyboxes.forDimension(event.getLevel().dimension());
        // Always written, even without a skybox or when the sky is claimed elsewhere.
        state.setRenderData(SKY_EXTRA, new SkyExtra(
                (event.getLevel().getGameTime() % 24000L + partialTick) / 24000.0F,
                event.getLevel().getThunderLevel(partialTick),
                skybox));
        if (skybox == null) {
            return;
        }
        // The yield rule: a renderer set earlier in this extract wins, and this mod never
        // overwrites it.
        if (state.customSkyboxRenderer != null) {
            // Another renderer already claimed the sky; stand down and log it once.
            if (!yieldLogged) {
                yieldLogged = true;
                EclipseLog.warn("[Sky] {} already claimed by {}; the mod's sky stands down",
                        event.getLevel().dimension().identifier(), state.customSkyboxRenderer.getClass().getName());
            }
            return;
        }
        state.customSkyboxRenderer = adapterFor(skybox);
    }

    private static CustomSkyboxRenderer adapterFor(EclipseSkybox skybox) {
        // Keyed by identity, so each skybox instance gets one adapter that is reused across
        // frames.
        return ADAPTERS.computeIfAbsent(skybox, s -> new CustomSkyboxRenderer() {
            @Override
            public boolean renderSky(LevelRenderState levelRenderState, SkyRenderState skyRenderState,
                    Matrix4fc modelViewMatrix, Runnable setupFog) {
                // The boolean result is passed through unchanged to the level renderer.
                return s.renderSky(levelRenderState, skyRenderState, modelViewMatrix, setupFog);
            }
        });
    }
}
