// Stand-in for Minecraft's data fix types (the stand-in runs no fixers).
package net.minecraft.util.datafix;

public enum DataFixTypes {
    SAVED_DATA_RANDOM_SEQUENCES
}
