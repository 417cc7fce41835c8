package com.solnolix.client;

import com.solnolix.core.VisualsConfig;
import com.solnolix.world.EclipseDimensions;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.environment.AtmosphericFogEnvironment;
import net.minecraft.client.renderer.fog.environment.FogEnvironment;
import net.minecraft.client.renderer.fog.environment.WaterFogEnvironment;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FogType;

import org.joml.Vector4f;

/**
 * Night fog for the Overworld and the Forgotten Forest: darkens and cools the fog colour and pulls the fog
 * closer as night falls, in the forest, and at higher relationship tiers.
 */
public final class EclipseClientFog {

    private EclipseClientFog() {}

    /**
     * Darkens the fog colour with the night and blends it towards a cold blue-grey. Leaves lava, powder snow and
     * water fog alone, as well as blindness and darkness.
     */
    public static void tintFogColor(Camera camera, Vector4f color) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        if (!oursToPaint(mc.level)) return;

        FogType fluid = camera.getFluidInCamera();
        // These fluids take over the view; tinting them would show through as a coloured wash.
        if (fluid == FogType.LAVA || fluid == FogType.POWDER_SNOW) return; // Screen-flooding fogs
        if (fluid == FogType.WATER) return;
        if (visionSmothered(camera)) return;

        boolean forest = inForest();
        float darkness = darkness(mc.level);
        // At full darkness 28% of the colour remains; at the 0.08 floor about 94% remains.
        float keep = 1f - 0.72f * darkness;
        color.set(color.x() * keep, color.y() * keep, color.z() * keep, color.w());
        // Forest uses a fixed 0.5 blend; elsewhere, e.g. darkness 1 at tier 2 gives 0.05+0.3+0.12
        // = 0.47.
        float blue = forest ? 0.5f : 0.05f + 0.3f * darkness + (ClientRelationshipState.tier() >= 2 ? 0.12f : 0f);
        color.set(
            lerp(color.x(), 0.05f, blue),
            lerp(color.y(), 0.08f, blue),
            lerp(color.z(), 0.10f, blue),
            color.w());
    }

    /**
     * Sets the fog distances: a fixed short range under water, and for atmospheric fog a range that shrinks with
     * the night, in the forest and at tier 2 and above, never closer than 48 blocks.
     */
    public static void shapeFog(Camera camera, FogEnvironment environment, FogData fog) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        if (!oursToPaint(mc.level)) return;
        // Shader packs define fog themselves.
        if (EclipseShaderCompat.shadersActive()) return;

        if (environment instanceof WaterFogEnvironment) {
            fog.environmentalStart = 2.5f;
            fog.environmentalEnd = 17f;
            fog.skyEnd = 17f;
            fog.cloudEnd = 17f;
            return;
        }
        if (!(environment instanceof AtmosphericFogEnvironment)) return;

        boolean forest = inForest();
        int tier = ClientRelationshipState.tier();
        float darkness = darkness(mc.level);

        // Render distance in chunks times 16 blocks, never below 64; 12 chunks gives 192.
        float near = Math.max(64f, mc.options.getEffectiveRenderDistance() * 16f);
        // With 192, the range moves from about 188 by day to about 65 at full darkness.
        float visible = Mth.lerp(darkness, near * 0.98f, near * 0.34f);
        if (forest) visible = Math.min(visible, near * 0.45f);
        if (tier >= 2) visible *= 0.92f;
        // The floor is applied last, so forest and tier reductions cannot bring fog nearer than 48
        // blocks.
        float end = Math.max(visible, 48f);

        fog.environmentalEnd = end;
        fog.environmentalStart = end * 0.66f;
        // Min keeps sky and cloud fog from reaching further than the terrain fog.
        fog.skyEnd = Math.min(fog.skyEnd, end);
        fog.cloudEnd = Math.min(fog.cloudEnd, end);
    }

    // Smoothed darkness; negative until the first sample.
    private static float smoothedDark = -1f;

    /** Night darkness 0..1 from the sky darkening, never fully zero, eased towards its target each call. */
    private static float darkness(Level level) {
        // Sky darkening is divided by 11 and clamped into 0..1.
        float darkness = Mth.clamp(level.getSkyDarken() / 11f, 0f, 1f);
        // The 0.08 floor keeps a trace of night effect even at noon.
        float target = .08f + .92f * darkness;
        // The first sample jumps straight to the target instead of fading in from -1.
        if (smoothedDark < 0f) smoothedDark = target;
        // Closes 5% of the gap per call, so the rate depends on how often fog is queried.
        smoothedDark += (target - smoothedDark) * .05f;
        return smoothedDark;
    }

    /** Whether the camera entity is blinded or under the darkness effect. */
    private static boolean visionSmothered(Camera camera) {
        return camera.entity() instanceof LivingEntity living
            && (living.hasEffect(MobEffects.BLINDNESS) || living.hasEffect(MobEffects.DARKNESS));
    }

    private static boolean oursToPaint(Level level) {
        if (!VisualsConfig.nightFog()) return false;
        return level.dimension().equals(Level.OVERWORLD)
            || level.dimension().equals(EclipseDimensions.FORGOTTEN_FOREST);
    }

    private static boolean inForest() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level != null && mc.level.dimension().equals(EclipseDimensions.FORGOTTEN_FOREST);
    }

    private static float lerp(float start, float end, float delta) {
        return start + (end - start) * delta;
    }
}
