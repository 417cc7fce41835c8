// Stand-in for Minecraft's player inventory: 36 slots (0-8 the hotbar) and the off hand.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class Inventory implements net.minecraft.world.Container {
    private static final int INVENTORY_SIZE = 36;
    /**
     * The off hand is slot 36 here, right after the main slots, and there are no armor slots, so
     * the container holds 37; in Minecraft the off hand is slot 40, after four armor slots.
     */
    public static final int SLOT_OFFHAND = 36;

    public final Player player;
    private final List<ItemStack> items = new ArrayList<>();
    private ItemStack offhand = ItemStack.EMPTY;
    private int selected;

    public Inventory(Player player) {
        this.player = player;
        for (int i = 0; i < INVENTORY_SIZE; i++) {
            items.add(ItemStack.EMPTY);
        }
    }

    public List<ItemStack> getNonEquipmentItems() {
        return items;
    }

    public int getSelectedSlot() {
        return selected;
    }

    public ItemStack getSelectedItem() {
        return items.get(selected);
    }

    public boolean hasAnyMatching(Predicate<ItemStack> match) {
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack stack = getItem(i);
            if (!stack.isEmpty() && match.test(stack)) {
                return true;
            }
        }
        return false;
    }

    /** Puts the stack into matching stacks, then empty slots; what fits leaves the given stack. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        // Only the 36 main slots are filled, in index order; Minecraft tries the selected slot and
        // the off hand first.
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            ItemStack here = items.get(i);
            if (!here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack)) {
                int moved = Math.min(stack.getCount(), here.getMaxStackSize() - here.getCount());
                if (moved > 0) {
                    here.grow(moved);
                    stack.shrink(moved);
                }
            }
        }
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                items.set(i, stack.split(Math.min(stack.getCount(), stack.getMaxStackSize())));
            }
        }
        return stack.isEmpty();
    }

    @Override
    public int getContainerSize() {
        return INVENTORY_SIZE + 1;
    }

    @Override
    public ItemStack getItem(int slot) {
        if (slot == SLOT_OFFHAND) {
            return offhand;
        }
        return slot >= 0 && slot < INVENTORY_SIZE ? items.get(slot) : ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot == SLOT_OFFHAND) {
            offhand = stack;
        } else if (slot >= 0 && slot < INVENTORY_SIZE) {
            items.set(slot, stack);
        }
    }

    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return stack;
    }

    /**
     * Does nothing here; Minecraft counts each change.
     */
    @Override
    public void setChanged() {
    }

    void tick(ServerLevel level) {
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack stack = getItem(i);
            if (!stack.isEmpty()) {
                EquipmentSlot slot = i == selected ? EquipmentSlot.MAINHAND : i == SLOT_OFFHAND ? EquipmentSlot.OFFHAND : null;
                stack.getItem().inventoryTick(stack, level, player, slot);
            }
        }
    }

    void save(ValueOutput output) {
        List<ItemStack> copy = new ArrayList<>();
        for (int i = 0; i < getContainerSize(); i++) {
            copy.add(getItem(i).copy());
        }
        // Every slot is saved by position, empty ones included; Minecraft saves only filled slots,
        // each with a Slot byte.
        output.store("Inventory", ItemStack.OPTIONAL_CODEC.listOf(), copy);
        output.putInt("SelectedItemSlot", selected);
    }

    void load(ValueInput input) {
        List<ItemStack> saved = input.read("Inventory", ItemStack.OPTIONAL_CODEC.listOf()).orElse(List.of());
        for (int i = 0; i < getContainerSize(); i++) {
            setItem(i, i < saved.size() ? saved.get(i).copy() : ItemStack.EMPTY);
        }
        selected = input.getIntOr("SelectedItemSlot", 0);
    }
}
