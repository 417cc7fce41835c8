// Stand-in for Minecraft's item stack: an item, a count and a patch over the item's default components.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import com.mojang.serialization.Codec;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);
    /** The item's id, its count and its saved components ("!id" for one taken off); an empty stack is an empty compound. */
    public static final Codec<ItemStack> OPTIONAL_CODEC = new Codec<>() {
        @Override
        public Tag encode(ItemStack stack) {
            CompoundTag tag = new CompoundTag();
            if (stack.isEmpty()) return tag;
            tag.putString("id", String.valueOf(BuiltInRegistries.ITEM.getKey(stack.item)));
            tag.putInt("count", stack.count);
            CompoundTag components = new CompoundTag();
            stack.patch.forEach((type, value) -> {
                if (type.codec() == null) return;
                if (value.isEmpty()) components.put("!" + type, new CompoundTag());
                else components.put(String.valueOf(type), encodeComponent(type, value.get()));
            });
            if (!components.isEmpty()) tag.put("components", components);
            return tag;
        }

        @Override
        public ItemStack decode(Tag saved) {
            if (!(saved instanceof CompoundTag tag)) throw new IllegalArgumentException("Not an item stack: " + saved);
            Item item = BuiltInRegistries.ITEM.getValue(Identifier.tryParse(tag.getStringOr("id", "")));
            if (item == null) return EMPTY;
            ItemStack stack = new ItemStack(item, tag.getIntOr("count", 1));
            CompoundTag components = tag.getCompoundOrEmpty("components");
            for (String key : components.keySet()) {
                boolean removed = key.startsWith("!");
                DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(Identifier.tryParse(removed ? key.substring(1) : key));
                if (type == null || type.codec() == null) continue;
                stack.patch.put(type, removed ? Optional.empty() : Optional.of(type.codec().decode(components.get(key))));
            }
            return stack;
        }
    };

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Optional<?>> patch = new LinkedHashMap<>();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() {
        return item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public void grow(int n) {
        setCount(count + n);
    }

    public void shrink(int n) {
        grow(-n);
    }

    public int getMaxStackSize() {
        // Read from the item alone, so no stack can change it; Minecraft reads the stack's
        // max-stack-size component.
        return getItem().getDefaultMaxStackSize();
    }

    public ItemStack copy() {
        return copyWithCount(getCount());
    }

    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack out = new ItemStack(item, n);
        out.patch.putAll(patch);
        return out;
    }

    /** Takes up to n items off this stack into a new stack. */
    public ItemStack split(int n) {
        int taken = Math.min(n, getCount());
        ItemStack out = copyWithCount(taken);
        shrink(taken);
        return out;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        Optional<?> changed = patch.get(type);
        if (changed != null) return (T) changed.orElse(null);
        return isEmpty() ? null : (T) item.components().get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    /** Sets the value (null removes it); returns the previous value. */
    public <T> T set(DataComponentType<T> type, T value) {
        if (this == EMPTY) return null;
        T previous = get(type);
        if (Objects.equals(value, item.components().get(type))) patch.remove(type);
        else patch.put(type, Optional.ofNullable(value));
        return previous;
    }

    public <T> T remove(DataComponentType<? extends T> type) {
        if (this == EMPTY) return null;
        T previous = get(type);
        if (item.components().containsKey(type)) patch.put(type, Optional.empty());
        else patch.remove(type);
        return previous;
    }

    public DataComponentPatch getComponentsPatch() {
        return new DataComponentPatch(Map.copyOf(patch));
    }

    public boolean isDamageableItem() {
        return has(DataComponents.MAX_DAMAGE);
    }

    /** Adds damage; when it reaches the maximum the stack loses one item and onBreak is told which. */
    public void hurtAndBreak(int amount, ServerLevel level, ServerPlayer player, Consumer<Item> onBreak) {
        if (!isDamageableItem() || amount <= 0) return;
        // The full amount always applies; Minecraft lowers it through enchantments such as
        // unbreaking and skips the damage for players in creative mode.
        int damage = getOrDefault(DataComponents.DAMAGE, 0) + amount;
        if (damage >= getOrDefault(DataComponents.MAX_DAMAGE, 0)) {
            Item broken = getItem();
            shrink(1);
            set(DataComponents.DAMAGE, 0);
            onBreak.accept(broken);
        } else {
            set(DataComponents.DAMAGE, damage);
        }
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem() && (a.isEmpty() && b.isEmpty() || a.patch.equals(b.patch));
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }

    @SuppressWarnings("unchecked")
    private static <T> Tag encodeComponent(DataComponentType<T> type, Object value) {
        return type.codec().encode((T) value);
    }
}
