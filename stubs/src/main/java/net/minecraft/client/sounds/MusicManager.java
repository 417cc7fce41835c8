// Stand-in for Minecraft's background music: the stand-in starts no music, so there is never any to stop.
package net.minecraft.client.sounds;

public class MusicManager {
    public void stopPlaying() {
    }
}
