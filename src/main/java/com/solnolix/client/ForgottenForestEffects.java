package com.solnolix.client;

import com.solnolix.core.EclipseConstants;

import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.client.CustomSkyboxRenderer;
import net.neoforged.neoforge.client.event.RegisterCustomEnvironmentEffectRendererEvent;

import org.joml.Matrix4fc;

/**
 * Custom skybox renderer for the Forgotten Forest. While a shader pack is active, the sky is left
 * to the default rendering.
 */
@OnlyIn(Dist.CLIENT)
public final class ForgottenForestEffects implements CustomSkyboxRenderer {

    /** Id under which the forest's skybox renderer is registered. */
    public static final Identifier FOREST_SKY_ID = EclipseConstants.id("forgotten_forest");

    @Override
    public boolean renderSky(LevelRenderState levelRenderState, SkyRenderState skyRenderState,
                             Matrix4fc modelViewMatrix, Runnable setupFog) {
        // Returning false leaves the sky to default rendering, so shader packs keep control of it.
        if (EclipseShaderCompat.shadersActive()) return false;
        // Returning true claims the sky for this renderer. Nothing is drawn here, so the forest
        // sky stays empty when shaders are off.
        return true;
    }

    public static void onRegisterEnvironmentRenderers(RegisterCustomEnvironmentEffectRendererEvent event) {
        // Registered under FOREST_SKY_ID, which the dimension's data must reference for this
        // renderer to apply.
        event.registerSkyboxRenderer(FOREST_SKY_ID, new ForgottenForestEffects());
    }
}
