package com.solnolix.memory;

import java.util.Locale;

/**
 * Memory categories and their retention rules. Prunable memories are dropped
 * whole by {@link MemoryBook#pruneTemporary}; there is no per-memory decay.
 */
public enum MemoryCategory {
    TEMPORARY(true),
    IMPORTANT(false),
    CORE(false);

    private final boolean prunable;

    MemoryCategory(boolean prunable) {
        this.prunable = prunable;
    }

    /** Only {@link #TEMPORARY} memories are ever eligible for whole-discard. */
    public boolean isPrunable() {
        return prunable;
    }

    /**
     * The key is the lower-case constant name, which is what gets saved; renaming a constant
     * breaks loading of saved memories.
     */
    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static MemoryCategory byKey(String key) {
        // A null or unrecognised key falls back to TEMPORARY, the only prunable category, so
        // corrupt data can be discarded by pruning.
        if (key == null) return TEMPORARY;
        for (MemoryCategory c : values()) {
            if (c.key().equals(key)) return c;
        }
        return TEMPORARY;
    }
}
