// Stand-in for Minecraft's background music: nothing is heard; the game's music "plays" until it is stopped, which is printed as sounds are, and starts again after a pause.
package net.minecraft.client.sounds;

public class MusicManager {
    /** Ticks of quiet before the game's music starts again. */
    private static final int PAUSE_TICKS = 600;

    private boolean playing = true;
    private int quietTicks;

    public void tick() {
        if (!playing && ++quietTicks >= PAUSE_TICKS) playing = true;
    }

    public void stopPlaying() {
        if (!playing) return;
        playing = false;
        quietTicks = 0;
        System.out.println("[music] stop playing");
    }
}
