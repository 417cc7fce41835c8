package com.solnolix.client;

import com.solnolix.world.EclipseDimensions;

import net.minecraft.client.Minecraft;

/**
 * The quiet around her: the game's own music falls silent in the Forgotten Forest and whenever the
 * fear runs high, so only her sounds are left.
 */
public final class EclipseAtmosphere {

    /** Fear level above which the music stops. */
    private static final float SILENCE_FEAR = 0.35f;

    public void clientTick() {
        Minecraft mc = Minecraft.getInstance();
        // With no world loaded there is no music state to act on.
        if (mc.player == null || mc.level == null) return;
        if (mc.level.dimension().equals(EclipseDimensions.FORGOTTEN_FOREST)
                || EclipseHorrorState.fear() > SILENCE_FEAR) {
            // This runs every tick, so music that starts again is cut on the next tick while the
            // condition holds. A fear of exactly 0.35 does not silence it.
            mc.getMusicManager().stopPlaying();
        }
    }
}
