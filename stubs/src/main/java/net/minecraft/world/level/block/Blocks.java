// Stand-in for Minecraft's blocks: the vanilla blocks the mod and its tags name, plus those of the flat world.
package net.minecraft.world.level.block;

import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.grower.TreeGrower;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluids;

/**
 * Most blocks here are plain Block objects without the shapes, properties or behaviour of
 * Minecraft's own classes for them, such as stairs, slabs, doors, beds, logs, furnaces and
 * torches.
 */
public final class Blocks {
    private Blocks() {}

    public static final Block AIR = register("air", Block::new, BlockBehaviour.Properties::air);
    public static final Block STONE = register("stone", Block::new, p -> p.strength(1.5F, 6.0F));
    public static final Block DIRT = register("dirt", Block::new, p -> p.strength(0.5F));
    public static final Block GRASS_BLOCK = register("grass_block", Block::new, p -> p.strength(0.6F));
    /**
     * Water is a plain Block with liquid properties, where Minecraft uses a liquid block with a
     * level property.
     */
    public static final Block WATER = register("water", Block::new, p -> p.liquid(Fluids.WATER));
    public static final Block DEEPSLATE = register("deepslate", Block::new, p -> p.strength(3.0F, 6.0F));
    public static final Block COBBLED_DEEPSLATE = register("cobbled_deepslate", Block::new, p -> p.strength(3.5F, 6.0F));
    public static final Block COBBLESTONE = register("cobblestone", Block::new, p -> p.strength(2.0F, 6.0F));
    public static final Block COBBLESTONE_STAIRS = register("cobblestone_stairs", Block::new, p -> p.strength(2.0F, 6.0F).noOcclusion());
    public static final Block COBBLESTONE_SLAB = register("cobblestone_slab", Block::new, p -> p.strength(2.0F, 6.0F).noOcclusion());
    public static final Block COBBLESTONE_WALL = register("cobblestone_wall", Block::new, p -> p.strength(2.0F, 6.0F).noOcclusion());
    public static final Block STONE_BRICK_STAIRS = register("stone_brick_stairs", Block::new, p -> p.strength(1.5F, 6.0F).noOcclusion());
    public static final Block STONE_BRICK_SLAB = register("stone_brick_slab", Block::new, p -> p.strength(2.0F, 6.0F).noOcclusion());
    public static final Block BRICKS = register("bricks", Block::new, p -> p.strength(2.0F, 6.0F));
    public static final Block CLAY = register("clay", Block::new, p -> p.strength(0.6F));
    public static final Block GRAVEL = register("gravel", Block::new, p -> p.strength(0.6F));
    public static final Block SAND = register("sand", Block::new, p -> p.strength(0.5F));
    public static final Block SANDSTONE = register("sandstone", Block::new, p -> p.strength(0.8F));
    public static final Block GLASS = register("glass", Block::new, p -> p.strength(0.3F).noOcclusion());
    public static final Block GLASS_PANE = register("glass_pane", Block::new, p -> p.strength(0.3F).noOcclusion());
    public static final Block CRAFTING_TABLE = register("crafting_table", Block::new, p -> p.strength(2.5F));
    public static final Block FURNACE = register("furnace", Block::new, p -> p.strength(3.5F));
    public static final Block CHEST = register("chest", ChestBlock::new, p -> p.strength(2.5F).noOcclusion());
    public static final Block BARREL = register("barrel", BarrelBlock::new, p -> p.strength(2.5F));
    public static final Block TORCH = register("torch", Block::new, p -> p.noCollision().instabreak().lightLevel(s -> 14));
    public static final Block WALL_TORCH = register("wall_torch", Block::new, p -> p.noCollision().instabreak().lightLevel(s -> 14));
    public static final Block LANTERN = register("lantern", Block::new, p -> p.strength(3.5F).noOcclusion().lightLevel(s -> 15));
    public static final Block LIGHT = register("light", LightBlock::new, p -> p.noCollision().replaceable().lightLevel(s -> s.getValue(LightBlock.LEVEL)));
    public static final Block WHITE_WOOL = register("white_wool", Block::new, p -> p.strength(0.8F));

    static {
        // The other members of the vanilla tags the mod tests, and the vanilla blocks its own tags list.
        each(Block::new, p -> p.strength(2.0F), "oak_log", "spruce_log", "birch_log", "jungle_log", "acacia_log",
                "dark_oak_log", "mangrove_log", "cherry_log", "pale_oak_log");
        each(p -> new TintedParticleLeavesBlock(0.01F, p), p -> p.strength(0.2F).noOcclusion(), "oak_leaves", "spruce_leaves", "birch_leaves",
                "jungle_leaves", "acacia_leaves", "dark_oak_leaves", "mangrove_leaves", "cherry_leaves", "pale_oak_leaves");
        // Every sapling grows with the oak grower, while Minecraft gives each sapling its own
        // tree's grower.
        each(p -> new SaplingBlock(TreeGrower.OAK, p), p -> p.noCollision().instabreak(), "oak_sapling", "spruce_sapling",
                "birch_sapling", "jungle_sapling", "acacia_sapling", "dark_oak_sapling", "cherry_sapling", "pale_oak_sapling");
        each(Block::new, p -> p.strength(2.0F, 3.0F), "oak_planks", "spruce_planks", "birch_planks");
        each(Block::new, p -> p.strength(2.0F, 3.0F).noOcclusion(), "oak_stairs", "spruce_stairs", "oak_slab",
                "spruce_slab", "oak_fence", "spruce_fence", "oak_fence_gate", "spruce_fence_gate");
        each(Block::new, p -> p.strength(2.0F, 6.0F).noOcclusion(), "nether_brick_fence", "stone_brick_wall");
        each(Block::new, p -> p.strength(3.0F).noOcclusion(), "oak_door", "spruce_door", "oak_trapdoor", "spruce_trapdoor");
        each(Block::new, p -> p.strength(5.0F).noOcclusion(), "iron_door", "iron_trapdoor");
        each(Block::new, p -> p.strength(0.2F).noOcclusion(), "white_bed", "red_bed");
        each(Block::new, p -> p.strength(0.8F), "red_wool");
        each(Block::new, p -> p.strength(0.5F), "podzol", "coarse_dirt", "mycelium", "rooted_dirt", "moss_block", "mud",
                "red_sand", "suspicious_sand");
        each(Block::new, p -> p.strength(1.5F, 6.0F), "granite", "diorite", "andesite", "tuff", "stone_bricks",
                "mossy_stone_bricks", "cracked_stone_bricks", "chiseled_stone_bricks");
        each(Block::new, p -> p.strength(3.0F), "iron_ore", "gold_ore", "diamond_ore", "nether_gold_ore");
        each(Block::new, p -> p.strength(4.5F, 3.0F), "deepslate_iron_ore", "deepslate_gold_ore", "deepslate_diamond_ore");
        each(Block::new, p -> p.strength(-1.0F, 3600000.0F), "bedrock");
        // The trapped chest is an ordinary ChestBlock here, and the ender chest below a plain
        // Block, unlike Minecraft's own classes for them.
        each(ChestBlock::new, p -> p.strength(2.5F).noOcclusion(), "trapped_chest");
        each(Block::new, p -> p.strength(22.5F, 600.0F).noOcclusion(), "ender_chest");
    }

    private static void each(Function<BlockBehaviour.Properties, Block> factory,
                             Function<BlockBehaviour.Properties, BlockBehaviour.Properties> settings, String... names) {
        for (String name : names) register(name, factory, settings);
    }

    private static Block register(String name, Function<BlockBehaviour.Properties, Block> factory,
                                  Function<BlockBehaviour.Properties, BlockBehaviour.Properties> settings) {
        Identifier id = Identifier.withDefaultNamespace(name);
        BlockBehaviour.Properties props = settings.apply(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, id)));
        return Registry.register(BuiltInRegistries.BLOCK, id, factory.apply(props));
    }
}
