// Stand-in for Minecraft's sound categories.
package net.minecraft.sounds;

public enum SoundSource {
    AMBIENT,
    BLOCKS,
    HOSTILE,
    NEUTRAL,
    PLAYERS,
    RECORDS
}
