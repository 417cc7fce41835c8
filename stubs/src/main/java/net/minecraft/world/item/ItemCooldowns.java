// Stand-in for Minecraft's item cooldowns: per item, the tick count at which its cooldown ends.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
    private final Map<Item, Integer> endsAt = new HashMap<>();
    private int tickCount;

    public void addCooldown(ItemStack stack, int ticks) {
        // Keyed by item here; Minecraft keys by the stack's cooldown group.
        endsAt.put(stack.getItem(), tickCount + ticks);
    }

    public boolean isOnCooldown(ItemStack stack) {
        return endsAt.getOrDefault(stack.getItem(), tickCount) > tickCount;
    }

    public void tick() {
        tickCount++;
        endsAt.values().removeIf(end -> end <= tickCount);
    }
}
