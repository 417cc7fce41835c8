// Stand-in for Minecraft's pack origin.
package net.minecraft.server.packs.repository;

/**
 * Minecraft's PackSource is an interface with several sources; this enum offers only BUILT_IN.
 */
public enum PackSource {
    BUILT_IN
}
