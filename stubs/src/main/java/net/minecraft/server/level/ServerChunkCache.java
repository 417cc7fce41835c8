// Stand-in for Minecraft's server chunk cache: the flat world makes any chunk on demand; those near a player count as loaded.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        // Minecraft's returns null for unloaded chunks; this asks the level instead.
        return level.getChunk(chunkX, chunkZ);
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return level.isChunkLoaded(chunkX, chunkZ);
    }
}
