package com.solnolix.memory;

import com.solnolix.core.event.EclipseEvents;
import com.solnolix.persistence.EclipseSavedData;
import com.solnolix.persistence.PlayerEclipseState;
import com.solnolix.relationship.Bonding;
import com.solnolix.util.EclipseLog;

import net.minecraft.server.level.ServerPlayer;

/**
 * Records one memory for a player and, only if that changed anything, marks
 * the data dirty, posts the memory-recorded event, logs it and passes it on
 * to {@link Bonding}.
 */
public final class MemoryManager {

    private MemoryManager() {
    }

    public static Memory record(ServerPlayer player, EclipseSavedData data, String id,
                                MemoryCategory category, String subjectKey, long day, double weight) {
        PlayerEclipseState state = data.state(player);
        // The earlier value is read before recording so an unchanged CORE memory can be detected.
        Memory before = state.memories().get(id);
        Memory memory = state.memories().record(id, category, subjectKey, day, weight);
        // Record equality compares every field, so an existing CORE id, or a TEMPORARY one already
        // at the 3.0 cap on the same day, produces no event, log or bonding.
        if (memory.equals(before)) return memory;

        data.setDirty();
        EclipseEvents.postMemoryRecorded(player, memory);
        EclipseLog.memory("{}: {} ({}, weight={})",
                player.getName().getString(), id, category.key(), String.format("%.1f", memory.weight()));

        // Bonding runs last, after the data is marked dirty and the event has been posted.
        Bonding.onMemoryFormed(player, data, memory);
        return memory;
    }
}
