// Stand-in for Minecraft's named-value interface (enum values in block states).
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
