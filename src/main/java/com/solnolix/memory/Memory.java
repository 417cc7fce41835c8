/*
 * An immutable record of one memory, written to and read from an NBT compound under fixed keys.
 */
package com.solnolix.memory;

import net.minecraft.nbt.CompoundTag;

/**
 * One remembered fact about a player. The id stays stable so a memory can be
 * looked up and reinforced.
 */
public record Memory(String id, MemoryCategory category, String subjectKey, long day, double weight) {

    /**
     * Returns a copy with the day replaced by onDay and the weight increased, so weight 1.0
     * reinforced by 0.5 becomes 1.5. The id, category and subject are kept.
     */
    public Memory reinforced(long onDay, double by) {
        return new Memory(id, category, subjectKey, onDay, weight + by);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", id);
        tag.putString("category", category.key());
        tag.putString("subjectKey", subjectKey);
        tag.putLong("day", day);
        tag.putDouble("weight", weight);
        return tag;
    }

    /**
     * Missing keys fall back to empty strings, day 0 and weight 1.0. A missing or unknown category
     * resolves through byKey.
     */
    public static Memory load(CompoundTag tag) {
        return new Memory(
                tag.getStringOr("id", ""),
                MemoryCategory.byKey(tag.getStringOr("category", "")),
                tag.getStringOr("subjectKey", ""),
                tag.getLongOr("day", 0L),
                tag.getDoubleOr("weight", 1.0)
        );
    }
}
