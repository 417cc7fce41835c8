// Stand-in for Minecraft's background music: nothing is played; stopping it is printed, as sounds are.
package net.minecraft.client.sounds;

public class MusicManager {
    public void stopPlaying() {
        System.out.println("[music] stop playing");
    }
}
