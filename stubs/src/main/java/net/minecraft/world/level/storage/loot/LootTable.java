// Stand-in for Minecraft's loot table: drops one of the item named like its block or animal, if there is one.
package net.minecraft.world.level.storage.loot;

import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class LootTable {
    private final ResourceKey<LootTable> key;

    public LootTable(ResourceKey<LootTable> key) {
        this.key = key;
    }

    public List<ItemStack> getRandomItems(LootParams params) {
        Identifier id = key.identifier();
        String path = id.getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath(id.getNamespace(), name));
        return item == null ? List.of() : List.of(new ItemStack(item));
    }
}
