// Stand-in for Minecraft's chat colours and styles.
package net.minecraft;

public enum ChatFormatting {
    AQUA,
    BOLD,
    DARK_GRAY,
    DARK_RED,
    GOLD,
    GRAY,
    GREEN,
    ITALIC,
    LIGHT_PURPLE,
    RED,
    UNDERLINE,
    WHITE,
    YELLOW
}
