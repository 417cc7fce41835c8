// Stand-in for Minecraft's loot table: the usual drops of the farm animals, rolled; else one of the item named like its block or animal.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class LootTable {
    /** Each animal's drops: the item and the fewest and most of it one death drops. */
    private record Drop(Item item, int min, int max) {}

    private static final Map<String, List<Drop>> ANIMALS = Map.of(
            "minecraft:entities/cow", List.of(new Drop(Items.BEEF, 1, 3), new Drop(Items.LEATHER, 0, 2)),
            "minecraft:entities/pig", List.of(new Drop(Items.PORKCHOP, 1, 3)),
            "minecraft:entities/sheep", List.of(new Drop(Items.MUTTON, 1, 2), new Drop(Items.WHITE_WOOL, 1, 1)),
            "minecraft:entities/chicken", List.of(new Drop(Items.CHICKEN, 1, 1), new Drop(Items.FEATHER, 0, 2)));

    private final ResourceKey<LootTable> key;

    public LootTable(ResourceKey<LootTable> key) {
        this.key = key;
    }

    /**
     * Unlike Minecraft's data-driven tables, no functions such as looting apply: a chicken rolls 0
     * + nextInt(3) feathers, and a roll of 0 adds no stack.
     */
    public List<ItemStack> getRandomItems(LootParams params) {
        Identifier id = key.identifier();
        List<Drop> drops = ANIMALS.get(id.toString());
        if (drops != null) {
            RandomSource random = params.getLevel().getRandom();
            List<ItemStack> rolled = new ArrayList<>();
            for (Drop d : drops) {
                int count = d.min() + random.nextInt(d.max() - d.min() + 1);
                if (count > 0) rolled.add(new ItemStack(d.item(), count));
            }
            return rolled;
        }
        String path = id.getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath(id.getNamespace(), name));
        return item == null ? List.of() : List.of(new ItemStack(item));
    }
}
