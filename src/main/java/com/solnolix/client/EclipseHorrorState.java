package com.solnolix.client;

import com.solnolix.entity.doll.DollEntity;
import com.solnolix.world.EclipseDimensions;
import com.solnolix.world.EclipseEnding;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.level.Level;

/**
 * Client-side fear level 0..1, built from nearby distorted dolls, night, missing health and relationship tier,
 * with a short stinger when a tier-3 doll first comes into range.
 */
public final class EclipseHorrorState {

    /** Range in blocks in which dolls count as a threat. */
    private static final double THREAT_RANGE = 24.0;

    /**
     * Fear level 0..1; static, so it is shared by every instance.
     */
    private static float smoothed = 0f;
    /** Short extra fear that decays each tick. */
    private static float stinger = 0f;
    /** Highest doll distortion tier seen in range last tick. */
    private static int prevMaxTier = 0;

    /**
     * Taken once at class load; animTime counts from here.
     */
    private static final long ANIM_START_MS = Util.getMillis();

    /** Time of the last {@link #intensity()} call, for the heartbeat phase. */
    private static long lastNano = System.nanoTime();
    private static float beatPhase = 0f;

    public void clientTick() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // While there is no world or the game is paused, fear decays 4% per tick and nothing else
        // changes.
        if (player == null || mc.level == null || mc.isPaused()) {
            smoothed *= 0.96f;
            return;
        }
        // After the release ending the fear fades out.
        if (ClientRelationshipState.ending() == EclipseEnding.RELEASE.ordinal()) {
            smoothed *= 0.96f;
            stinger = 0f;
            prevMaxTier = 0;
            return;
        }

        float darkness = Mth.clamp(mc.level.getSkyDarken() / 11f, 0f, 1f);
        float proximity = nearestDoll01(mc.level, player);

        int maxTier = 0;
        for (DollEntity d : mc.level.getEntitiesOfClass(DollEntity.class, player.getBoundingBox().inflate(THREAT_RANGE))) {
            if (d.isApparition()) continue;
            maxTier = Math.max(maxTier, d.getDistortionTier());
        }
        // Fires only on the tick the tier rises to 3, not while it stays there.
        if (maxTier >= 3 && prevMaxTier < 3) stinger(1.0f); // a tier-3 doll just came into range
        prevMaxTier = maxTier;

        // Missing health fraction; half health gives 0.5.
        float health01 = 1f - player.getHealth() / player.getMaxHealth();
        // Tier 2 and above counts fully; tier 1 counts half.
        float tier01 = Mth.clamp(ClientRelationshipState.tier() / 2f, 0f, 1f);

        // Weights add up to 1 before the stinger, which is why the clamp is needed.
        float target = Mth.clamp(
            0.45f * proximity + 0.25f * darkness + 0.15f * health01 + 0.15f * tier01 + stinger,
            0f, 1f);

        // The forest never feels safe.
        if (mc.level.dimension().equals(EclipseDimensions.FORGOTTEN_FOREST)) {
            target = Math.max(target, 0.35f);
        }

        // Rise fast, fall slowly.
        float k = target > smoothed ? 0.30f : 0.02f;
        smoothed += (target - smoothed) * k;
        stinger *= 0.90f;
    }

    /** Closeness 0..1 of the nearest non-apparition doll at tier 3 or above. */
    private static float nearestDoll01(Level level, LocalPlayer player) {
        List<DollEntity> dolls = level.getEntitiesOfClass(DollEntity.class, player.getBoundingBox().inflate(THREAT_RANGE));
        double best = Double.MAX_VALUE;
        for (DollEntity d : dolls) {
            if (d.getDistortionTier() < 3 || d.isApparition()) continue;
            best = Math.min(best, d.distanceTo(player));
        }
        if (best == Double.MAX_VALUE) return 0f;
        // A doll at 6 blocks gives 1 - 6/24 = 0.75.
        return (float) Mth.clamp(1.0 - best / THREAT_RANGE, 0.0, 1.0);
    }

    /** Raises the stinger to at least {@code amount}. */
    public static void stinger(float amount) {
        stinger = Math.max(stinger, amount);
    }

    /**
     * The fear level with a small heartbeat pulse whose rate rises with fear; advances the pulse phase by the
     * real time since the last call.
     */
    public static float intensity() {
        long now = System.nanoTime();
        // Capped at 0.1 s so a long pause between calls does not jump the pulse phase.
        float dt = Mth.clamp((now - lastNano) * 1.0E-9f, 0f, 0.1f);
        lastNano = now;

        // 1.5 Hz when calm, up to 5.5 Hz at full fear.
        float rateHz = 1.5f + smoothed * 4.0f;
        beatPhase = (beatPhase + rateHz * dt) % 1f;
        float breath = 0.5f + 0.5f * Mth.sin(beatPhase * (Mth.TWO_PI));
        // The pulse adds at most 5% of the current fear, so zero fear stays zero.
        return Mth.clamp(smoothed + breath * 0.05f * smoothed, 0f, 1f);
    }

    /** Seconds since this class was loaded, for animations. */
    public static float animTime() {
        return (Util.getMillis() - ANIM_START_MS) / 1000f;
    }

    /** The smoothed fear level without the heartbeat pulse. */
    public static float fear() {
        return smoothed;
    }

}
