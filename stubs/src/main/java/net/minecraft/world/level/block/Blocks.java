// Stand-in for Minecraft's blocks: the vanilla blocks the mod names, plus those of the flat world.
package net.minecraft.world.level.block;

import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluids;

public final class Blocks {
    private Blocks() {}

    public static final Block AIR = register("air", Block::new, BlockBehaviour.Properties::air);
    public static final Block STONE = register("stone", Block::new, p -> p.strength(1.5F, 6.0F));
    public static final Block DIRT = register("dirt", Block::new, p -> p.strength(0.5F));
    public static final Block GRASS_BLOCK = register("grass_block", Block::new, p -> p.strength(0.6F));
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

    private static Block register(String name, Function<BlockBehaviour.Properties, Block> factory,
                                  Function<BlockBehaviour.Properties, BlockBehaviour.Properties> settings) {
        Identifier id = Identifier.withDefaultNamespace(name);
        BlockBehaviour.Properties props = settings.apply(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, id)));
        return Registry.register(BuiltInRegistries.BLOCK, id, factory.apply(props));
    }
}
