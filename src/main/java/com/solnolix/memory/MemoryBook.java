package com.solnolix.memory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * The full set of memories recorded about one player, keyed by id. Recording
 * an already-held id reinforces it rather than duplicating it, except for
 * {@link MemoryCategory#CORE} memories, which stay unchanged once recorded.
 */
public final class MemoryBook {

    /**
     * Insertion order is kept, so save writes entries in the order they were first recorded;
     * reinforcing an id keeps its place.
     */
    private final Map<String, Memory> memories = new LinkedHashMap<>();

    /**
     * Record or reinforce, returning the resulting memory. A reinforced
     * {@code TEMPORARY} memory's weight is capped at 3.0; an existing CORE id
     * is returned unchanged.
     */
    public Memory record(String id, MemoryCategory category, String subjectKey, long day, double weight) {
        // A new id is stored with the category given; later calls cannot change a memory's
        // category.
        Memory existing = memories.get(id);
        if (existing == null) {
            Memory created = new Memory(id, category, subjectKey, day, weight);
            memories.put(id, created);
            return created;
        }
        if (existing.category() == MemoryCategory.CORE) {
            return existing;
        }
        // Only TEMPORARY weights are capped; IMPORTANT memories grow without limit on each
        // reinforcement.
        Memory reinforced = existing.reinforced(day, weight);
        // The cap applies after adding, so weight 2.5 reinforced by 1.0 is stored as 3.0.
        if (reinforced.category() == MemoryCategory.TEMPORARY && reinforced.weight() > 3.0) {
            reinforced = new Memory(reinforced.id(), reinforced.category(), reinforced.subjectKey(), reinforced.day(), 3.0);
        }
        memories.put(id, reinforced);
        return reinforced;
    }

    public boolean has(String id) {
        return memories.containsKey(id);
    }

    public Memory get(String id) {
        return memories.get(id);
    }

    /**
     * The live view of the map is returned, so callers mutating it change the book.
     */
    public Collection<Memory> all() {
        return memories.values();
    }

    public List<Memory> byCategory(MemoryCategory category) {
        List<Memory> out = new ArrayList<>();
        for (Memory m : memories.values()) {
            if (m.category() == category) out.add(m);
        }
        return out;
    }

    public int size() {
        return memories.size();
    }

    /**
     * Removes prunable ({@link MemoryCategory#TEMPORARY}) memories older than
     * {@code maxAgeDays} as of {@code currentDay}. Age alone decides.
     * Returns how many were pruned.
     */
    public int pruneTemporary(long currentDay, long maxAgeDays) {
        int before = memories.size();
        // The comparison is strict, so with a limit of 7 a memory from day 10 survives on day 17
        // and is removed on day 18.
        memories.values().removeIf(m -> m.category().isPrunable() && (currentDay - m.day()) > maxAgeDays);
        return before - memories.size();
    }

    // ---- persistence

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (Memory m : memories.values()) {
            list.add(m.save());
        }
        tag.put("entries", list);
        return tag;
    }

    /**
     * Entries with a repeated id overwrite earlier ones, so the last entry in the list wins.
     */
    public static MemoryBook load(CompoundTag tag) {
        MemoryBook book = new MemoryBook();
        ListTag list = tag.getListOrEmpty("entries");
        for (int i = 0; i < list.size(); i++) {
            Memory m = Memory.load(list.getCompoundOrEmpty(i));
            book.memories.put(m.id(), m);
        }
        return book;
    }
}
