// Stand-in for Fabric API's creative tab entries: the items a tab lists, in order.
package net.fabricmc.fabric.api.itemgroup.v1;

import java.util.List;
import net.minecraft.world.level.ItemLike;

public class FabricItemGroupEntries {
    private final List<ItemLike> entries;

    public FabricItemGroupEntries(List<ItemLike> entries) {
        this.entries = entries;
    }

    public void accept(ItemLike item) {
        entries.add(item);
    }
}
