// Stand-in for the game's camera fog kind (which fluid, if any, the camera is in).
package net.minecraft.world.level.material;

public enum FogType {
    LAVA,
    WATER,
    POWDER_SNOW,
    NONE
}
