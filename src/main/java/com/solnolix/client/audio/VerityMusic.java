package com.solnolix.client.audio;

import com.solnolix.entity.doll.DollEntity;
import com.solnolix.registry.EclipseSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundSource;

/**
 * Her music box. Now and then, while a doll is near, it plays from where she stands: the plain
 * tune while she is herself, the distorted one once she has begun to break (tier 2 and up).
 */
public final class VerityMusic {

    /** Between two tunes: three to six minutes. */
    private static final int MIN_GAP_TICKS = 3600;
    private static final int GAP_SPREAD_TICKS = 3600;

    /**
     * The first tune comes no sooner than three minutes after this object is created.
     */
    private int cooldown = MIN_GAP_TICKS;

    public void clientTick() {
        Minecraft mc = Minecraft.getInstance();
        // While paused the countdown does not advance.
        if (mc.player == null || mc.level == null || mc.isPaused()) return;
        if (cooldown > 0) { cooldown--; return; }
        DollEntity nearest = VoiceActivityListener.nearestDoll(mc);
        // With no doll near, the cooldown stays at 0, so a tune plays as soon as one comes within
        // range.
        if (nearest == null) return;
        boolean broken = nearest.getDistortionTier() >= 2;
        mc.level.playLocalSound(nearest.getX(), nearest.getY(), nearest.getZ(),
                (broken ? EclipseSounds.VERITY_DISTORTED : EclipseSounds.VERITY_MUSICBOX).get(),
                SoundSource.RECORDS, 0.6f, 1.0f, false);
        // nextInt gives 0 to 3599, so the gap is 3600 to 7199 ticks: three to just under six
        // minutes at 20 ticks a second.
        cooldown = MIN_GAP_TICKS + mc.level.getRandom().nextInt(GAP_SPREAD_TICKS);
    }
}
