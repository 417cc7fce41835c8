// Stand-in for Minecraft's loot container.
package net.minecraft.world;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

public interface RandomizableContainer extends Container {
    /** The loot table not rolled yet, or null. */
    ResourceKey<LootTable> getLootTable();
}
