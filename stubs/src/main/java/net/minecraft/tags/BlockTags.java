// Stand-in for Minecraft's block tags, holding the vanilla blocks the stand-in knows.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    private BlockTags() {}

    /**
     * The members are a fixed short list of plain ids; Minecraft's logs tag pulls in nested tags
     * that also hold wood and stripped logs, so those blocks are missing here unless a data file
     * adds them.
     */
    public static final TagKey<Block> LOGS = tag("logs", "oak_log", "spruce_log", "birch_log", "jungle_log",
            "acacia_log", "dark_oak_log", "mangrove_log", "cherry_log", "pale_oak_log");
    public static final TagKey<Block> LEAVES = tag("leaves", "oak_leaves", "spruce_leaves", "birch_leaves",
            "jungle_leaves", "acacia_leaves", "dark_oak_leaves", "mangrove_leaves", "cherry_leaves", "pale_oak_leaves");
    public static final TagKey<Block> SAPLINGS = tag("saplings", "oak_sapling", "spruce_sapling", "birch_sapling",
            "jungle_sapling", "acacia_sapling", "dark_oak_sapling", "cherry_sapling", "pale_oak_sapling");
    /**
     * Only three woods count as planks here, unlike Minecraft, whose tag covers every wood type.
     */
    public static final TagKey<Block> PLANKS = tag("planks", "oak_planks", "spruce_planks", "birch_planks");
    public static final TagKey<Block> WOODEN_STAIRS = tag("wooden_stairs", "oak_stairs", "spruce_stairs");
    public static final TagKey<Block> STAIRS = tag("stairs", "oak_stairs", "spruce_stairs", "cobblestone_stairs",
            "stone_brick_stairs");
    public static final TagKey<Block> WOODEN_SLABS = tag("wooden_slabs", "oak_slab", "spruce_slab");
    public static final TagKey<Block> SLABS = tag("slabs", "oak_slab", "spruce_slab", "cobblestone_slab",
            "stone_brick_slab");
    public static final TagKey<Block> WOODEN_FENCES = tag("wooden_fences", "oak_fence", "spruce_fence");
    public static final TagKey<Block> FENCES = tag("fences", "oak_fence", "spruce_fence", "nether_brick_fence");
    public static final TagKey<Block> FENCE_GATES = tag("fence_gates", "oak_fence_gate", "spruce_fence_gate");
    public static final TagKey<Block> WALLS = tag("walls", "cobblestone_wall", "stone_brick_wall");
    public static final TagKey<Block> WOODEN_DOORS = tag("wooden_doors", "oak_door", "spruce_door");
    public static final TagKey<Block> DOORS = tag("doors", "oak_door", "spruce_door", "iron_door");
    public static final TagKey<Block> WOODEN_TRAPDOORS = tag("wooden_trapdoors", "oak_trapdoor", "spruce_trapdoor");
    public static final TagKey<Block> TRAPDOORS = tag("trapdoors", "oak_trapdoor", "spruce_trapdoor", "iron_trapdoor");
    public static final TagKey<Block> BEDS = tag("beds", "white_bed", "red_bed");
    public static final TagKey<Block> WOOL = tag("wool", "white_wool", "red_wool");
    public static final TagKey<Block> DIRT = tag("dirt", "dirt", "grass_block", "podzol", "coarse_dirt", "mycelium",
            "rooted_dirt", "moss_block", "mud");
    public static final TagKey<Block> SAND = tag("sand", "sand", "red_sand", "suspicious_sand");
    public static final TagKey<Block> BASE_STONE_OVERWORLD = tag("base_stone_overworld", "stone", "granite",
            "diorite", "andesite", "tuff", "deepslate");
    public static final TagKey<Block> STONE_BRICKS = tag("stone_bricks", "stone_bricks", "mossy_stone_bricks",
            "cracked_stone_bricks", "chiseled_stone_bricks");
    public static final TagKey<Block> IRON_ORES = tag("iron_ores", "iron_ore", "deepslate_iron_ore");
    public static final TagKey<Block> GOLD_ORES = tag("gold_ores", "gold_ore", "deepslate_gold_ore", "nether_gold_ore");
    public static final TagKey<Block> DIAMOND_ORES = tag("diamond_ores", "diamond_ore", "deepslate_diamond_ore");

    private static TagKey<Block> tag(String path, String... members) {
        return TagKey.declare(Registries.BLOCK, path, members);
    }
}
