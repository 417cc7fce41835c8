// Stand-in for Minecraft's reloadable server registries (loot tables).
package net.minecraft.server;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

public final class ReloadableServerRegistries {
    private ReloadableServerRegistries() {}

    public static class Holder {
        public LootTable getLootTable(ResourceKey<LootTable> key) {
            // New on each call; the game returns loaded tables.
            return new LootTable(key);
        }
    }
}
