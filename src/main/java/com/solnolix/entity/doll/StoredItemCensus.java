/*
 * Answers, for a caller-supplied item predicate, whether a match exists in one of three places: a
 * player's inventory and ender chest, dropped item entities in a box around a block position, or
 * containers in already-loaded chunks around a chunk. The three checks are independent static
 * methods that share no state, so callers pick which to run and in what order. Each method returns
 * true at the first match it meets.
 */
package com.solnolix.entity.doll;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;

/**
 * Checks for matching items that are carried (inventory or ender chest),
 * lying loose on the ground nearby, or stored in loaded containers nearby.
 */
final class StoredItemCensus {
    /**
     * Chunk offsets run from -2 to 2 on both axes, so a probe covers a 5x5 grid of 25 chunks
     * centred on the given chunk.
     */
    private static final int CHUNK_RADIUS = 2;

    private StoredItemCensus() {
    }

    /**
     * Checks the main inventory first and only then the ender chest, stopping at the first hit.
     */
    static boolean carried(Player player, Predicate<ItemStack> match) {
        if (player.getInventory().hasAnyMatching(match)) {
            return true;
        }
        PlayerEnderChestContainer enderChestInventory = player.getEnderChestInventory();
        for (int i = 0; i < enderChestInventory.getContainerSize(); i++) {
            // Every slot index is tested, so the predicate also sees empty stacks and must reject
            // them itself.
            if (match.test(enderChestInventory.getItem(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The unit box of the centre block is grown by radius on every side, so a radius of 8 covers a
     * 17-block cube. Any item entity whose stack passes the predicate makes the result true.
     */
    static boolean looseNear(ServerLevel level, BlockPos centre, double radius, Predicate<ItemStack> match) {
        return !level.getEntitiesOfClass(
                ItemEntity.class,
                new AABB(centre).inflate(radius),
                entity -> match.test(entity.getItem())
        ).isEmpty();
    }

    static boolean inLoadedContainersNear(ServerLevel level, ChunkPos centre, Predicate<ItemStack> match) {
        for (int dx = -CHUNK_RADIUS; dx <= CHUNK_RADIUS; dx++) {
            for (int dz = -CHUNK_RADIUS; dz <= CHUNK_RADIUS; dz++) {
                // getChunkNow returns only chunks that are already loaded and null otherwise, so
                // the probe never loads or generates chunks.
                LevelChunk chunk = level.getChunkSource().getChunkNow(centre.x() + dx, centre.z() + dz);
                if (chunk == null) {
                    continue;
                }
                for (BlockEntity be : chunk.getBlockEntities().values()) {
                    // Only block entities that are containers are scanned; other block entities in
                    // the chunk are ignored.
                    if (!(be instanceof Container container)) {
                        continue;
                    }
                    // Skip containers whose loot table has not been rolled yet,
                    // so a probe never generates their loot.
                    if (be instanceof RandomizableContainer loot && loot.getLootTable() != null) {
                        continue;
                    }
                    // Slots are read in index order and the first matching stack ends the whole
                    // search.
                    for (int slot = 0; slot < container.getContainerSize(); slot++) {
                        if (match.test(container.getItem(slot))) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}
