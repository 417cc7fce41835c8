// Stand-in for Minecraft's reload listener (the stand-in reloads at once, on the calling thread).
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    void reload(ResourceManager resourceManager);
}
