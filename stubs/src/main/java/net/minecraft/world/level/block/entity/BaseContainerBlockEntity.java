// Stand-in for Minecraft's container block entity.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;

public abstract class BaseContainerBlockEntity extends BlockEntity implements RandomizableContainer, MenuProvider {
    private final List<ItemStack> items;
    private ResourceKey<LootTable> lootTable;

    protected BaseContainerBlockEntity(BlockPos pos, BlockState state, int size) {
        super(pos, state);
        this.items = new ArrayList<>(Collections.nCopies(size, ItemStack.EMPTY));
    }

    @Override
    public int getContainerSize() { return items.size(); }

    @Override
    public ItemStack getItem(int slot) { return items.get(slot); }

    @Override
    public void setItem(int slot, ItemStack stack) { items.set(slot, stack); }

    @Override
    public ResourceKey<LootTable> getLootTable() { return lootTable; }

    /**
     * Always the default name; Minecraft shows a custom name first if one is set.
     */
    @Override
    public Component getDisplayName() { return getDefaultName(); }

    protected abstract Component getDefaultName();

    /** A chest's or a barrel's menu: its 27 slots in three rows. */
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return ChestMenu.threeRows(containerId, playerInventory, this);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, RegistryAccess registries) {
        // Items are saved even when a loot table is set; Minecraft's chest then saves only the
        // loot table.
        if (lootTable != null) tag.putString("LootTable", lootTable.identifier().toString());
        ListTag list = new ListTag();
        for (int slot = 0; slot < items.size(); slot++) {
            ItemStack stack = items.get(slot);
            if (stack.isEmpty()) continue;
            CompoundTag entry = (CompoundTag) ItemStack.OPTIONAL_CODEC.encode(stack);
            entry.putByte("Slot", (byte) slot);
            list.add(entry);
        }
        tag.put("Items", list);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, RegistryAccess registries) {
        tag.getString("LootTable").ifPresent(id -> lootTable = ResourceKey.create(Registries.LOOT_TABLE, Identifier.tryParse(id)));
        ListTag list = tag.getListOrEmpty("Items");
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompoundOrEmpty(i);
            // Stacks in slots absent from the tag are kept; Minecraft clears the list before
            // loading.
            items.set(entry.getByteOr("Slot", (byte) 0), ItemStack.OPTIONAL_CODEC.decode(entry));
        }
    }
}
