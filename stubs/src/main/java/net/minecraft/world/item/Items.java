// Stand-in for Minecraft's items (each registers itself in BuiltInRegistries.ITEM).
package net.minecraft.world.item;

import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    private Items() {}

    public static final Item AIR = register("air", Item::new, new Item.Properties());
    public static final Item APPLE = food("apple");
    public static final Item BEEF = food("beef");
    public static final Item BEETROOT = food("beetroot");
    public static final Item BREAD = food("bread");
    public static final Item CARROT = food("carrot");
    public static final Item CHICKEN = food("chicken");
    public static final Item COBBLESTONE = block("cobblestone", Blocks.COBBLESTONE);
    public static final Item COOKED_BEEF = food("cooked_beef");
    public static final Item COOKED_CHICKEN = food("cooked_chicken");
    public static final Item COOKED_COD = food("cooked_cod");
    public static final Item COOKED_MUTTON = food("cooked_mutton");
    public static final Item COOKED_PORKCHOP = food("cooked_porkchop");
    public static final Item COOKED_RABBIT = food("cooked_rabbit");
    public static final Item COOKED_SALMON = food("cooked_salmon");
    public static final Item COOKIE = food("cookie");
    public static final Item FEATHER = register("feather", Item::new, new Item.Properties());
    /**
     * A plain item with only durability; Minecraft's iron axe is an axe item with tool and attack
     * data.
     */
    public static final Item IRON_AXE = register("iron_axe", Item::new, new Item.Properties().durability(250));
    public static final Item LANTERN = block("lantern", Blocks.LANTERN);
    public static final Item LEATHER = register("leather", Item::new, new Item.Properties());
    public static final Item MELON_SLICE = food("melon_slice");
    public static final Item MUTTON = food("mutton");
    /**
     * A plain item with no block here, while in Minecraft the oak log is a block item.
     */
    public static final Item OAK_LOG = register("oak_log", Item::new, new Item.Properties());
    public static final Item PORKCHOP = food("porkchop");
    public static final Item POTATO = food("potato");
    public static final Item PUMPKIN_PIE = food("pumpkin_pie");
    public static final Item RAW_IRON = register("raw_iron", Item::new, new Item.Properties());
    /**
     * A plain item here, while in Minecraft the soul lantern is a block item.
     */
    public static final Item SOUL_LANTERN = register("soul_lantern", Item::new, new Item.Properties());
    public static final Item SOUL_TORCH = register("soul_torch", Item::new, new Item.Properties());
    public static final Item SWEET_BERRIES = food("sweet_berries");
    public static final Item TORCH = block("torch", Blocks.TORCH);
    public static final Item WHITE_WOOL = block("white_wool", Blocks.WHITE_WOOL);

    private static Item food(String path) {
        // Every food shares one empty food component, so none carries the nutrition or saturation
        // it has in Minecraft.
        return register(path, Item::new, new Item.Properties().food(new FoodProperties()));
    }

    private static Item block(String path, Block block) {
        return register(path, p -> new BlockItem(block, p), new Item.Properties());
    }

    private static Item register(String path, Function<Item.Properties, Item> factory, Item.Properties properties) {
        Identifier id = Identifier.withDefaultNamespace(path);
        Item item = factory.apply(properties.setId(ResourceKey.create(Registries.ITEM, id)));
        return Registry.register(BuiltInRegistries.ITEM, id, item);
    }
}
