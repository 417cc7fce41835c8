/*
 * Runs every player tick to count play time and, at a configured interval, turn the player's
 * current situation into relationship changes and memories. onPlayerTick adds 100 played ticks
 * whenever the game time is a multiple of 100, and otherwise calls observe once the interval has
 * passed. observe always registers a notice, then takes exactly one branch in a fixed priority
 * order: rain while standing still, being below y 40, being out under the sky at night, or the
 * default. It ends by pruning old temporary memories. noteBlockChanged feeds a block counter that
 * only the default branch reads, and all three maps, keyed by player UUID, are cleared on logout.
 */
package com.solnolix.world;

import com.solnolix.core.EclipseConfig;
import com.solnolix.memory.MemoryCategory;
import com.solnolix.memory.MemoryManager;
import com.solnolix.persistence.EclipseSavedData;
import com.solnolix.persistence.PlayerEclipseState;
import com.solnolix.relationship.RelationshipManager;
import com.solnolix.relationship.RelationshipPillar;
import com.solnolix.util.EclipseLog;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Watches the player and turns ordinary play into relationship and memory.
 *
 * <p>Every so often it reads the player's situation and leaves a small trace:
 * first contact, standing still in the rain, a descent underground, wandering
 * under the sky after dark, or changing blocks in the world. It also counts the
 * player's play time.</p>
 *
 * <p>Observation times and block-change counts are kept in memory per player and
 * dropped on logout.</p>
 */
public final class ObservationHandler {
    /**
     * Game tick of each player's last observation; a missing entry makes the next tick observe at
     * once.
     */
    private final Map<UUID, Long> lastObservedTick = new HashMap<>();
    /**
     * Running count of block changes since login; it is never reset except on logout, and is
     * compared against the snapshot below.
     */
    private final Map<UUID, Integer> blocksChanged = new HashMap<>();
    private final Map<UUID, Integer> blocksAtLastObservation = new HashMap<>();

    /** How often the play clock is advanced, in ticks. */
    private static final long PLAYED_TICK_CADENCE = 100L;

    public void noteBlockChanged(Player player) {
        if (player == null) return;
        // merge starts a missing count at 1 and otherwise adds 1.
        blocksChanged.merge(player.getUUID(), 1, Integer::sum);
    }

    public void onPlayerLoggedIn(ServerPlayer player) {
        EclipseSavedData data = EclipseSavedData.get(player);
        // Called only for its side effect; the returned state is not used here.
        data.state(player); // ensure a ledger exists
        EclipseLog.relationship("{} returned.", player.getName().getString());
    }

    public void onLogout(ServerPlayer player) {
        lastObservedTick.remove(player.getUUID());
        blocksChanged.remove(player.getUUID());
        blocksAtLastObservation.remove(player.getUUID());
    }

    public void onPlayerTick(ServerPlayer player) {
        ServerLevel level = player.level();
        long gameTime = level.getGameTime();

        // Count play time for every player.
        if (gameTime % PLAYED_TICK_CADENCE == 0L) {
            // Play time is added in lumps of 100 on global ticks divisible by 100, so a session
            // shorter than that may add 0 or 100 ticks. setDirty marks the change for saving.
            EclipseSavedData clockData = EclipseSavedData.get(player);
            clockData.state(player).addPlayedTicks(PLAYED_TICK_CADENCE);
            clockData.setDirty();
        }

        long interval = EclipseConfig.observationIntervalTicks();
        Long last = lastObservedTick.get(player.getUUID());
        // With an interval of 1200 and a last observation at tick 1000, the next one runs at tick
        // 2200.
        if (last != null && gameTime - last < interval) return;
        // The tick is stored before observe runs, so the interval counts from the start of each
        // observation.
        lastObservedTick.put(player.getUUID(), gameTime);
        observe(player, level);
    }

    private void observe(ServerPlayer player, ServerLevel level) {
        EclipseSavedData data = EclipseSavedData.get(player);
        PlayerEclipseState st = data.state(player);
        long day = level.getOverworldClockTime() / 24000L;

        BlockPos pos = player.blockPosition();
        boolean canSeeSky = level.canSeeSky(pos);
        boolean night = !level.isBrightOutside();
        int y = pos.getY();
        boolean rainingHere = level.isRainingAt(pos);
        // A squared threshold of 0.0001 means horizontal movement under 0.01 blocks per tick;
        // vertical movement is ignored.
        boolean stationary = player.getKnownMovement().horizontalDistanceSqr() < 0.0001D;

        double gain = EclipseConfig.pillarGainPerObservation();
        // The flag is read before notice is called, so it reflects the state from before this
        // observation.
        boolean firstContact = !st.relationship().hasBeenNoticed();
        RelationshipManager.notice(player, data, day);
        if (firstContact) {
            MemoryManager.record(player, data, "first_noticed",
                MemoryCategory.CORE, "memory.solnolix.first_noticed", day, 1.0D);
        }

        // The branches exclude each other, so only the first matching situation is rewarded; for
        // example, standing still in rain takes priority over being underground.
        if (rainingHere && stationary) {
            MemoryManager.record(player, data, "watches_the_rain",
                MemoryCategory.IMPORTANT, "memory.solnolix.watches_the_rain", day, 1.0D);
            RelationshipManager.adjust(player, data, RelationshipPillar.ATTACHMENT, gain);
            RelationshipManager.adjust(player, data, RelationshipPillar.CURIOSITY, gain * 0.5D);
        } else if (y < 40) {
            MemoryManager.record(player, data, "delves_underground",
                MemoryCategory.TEMPORARY, "memory.solnolix.delves_underground", day, 1.0D);
            RelationshipManager.adjust(player, data, RelationshipPillar.CURIOSITY, gain);
            RelationshipManager.adjust(player, data, RelationshipPillar.FAMILIARITY, gain * 0.5D);
            RelationshipManager.adjust(player, data, RelationshipPillar.TRUST, gain * 0.3D);
        } else if (night && canSeeSky) {
            MemoryManager.record(player, data, "wanders_after_dark",
                MemoryCategory.TEMPORARY, "memory.solnolix.wanders_after_dark", day, 1.0D);
            RelationshipManager.adjust(player, data, RelationshipPillar.UNCERTAINTY, gain * 0.4D);
            RelationshipManager.adjust(player, data, RelationshipPillar.FAMILIARITY, gain * 0.6D);
        } else {
            RelationshipManager.adjust(player, data, RelationshipPillar.FAMILIARITY, gain);
            RelationshipManager.adjust(player, data, RelationshipPillar.TRUST, gain * 0.5D);
            UUID id = player.getUUID();
            // The snapshot is updated only in this branch, so changes made while other branches
            // ran still count here later. With then = 3 and now = 7, the memory is recorded and
            // the snapshot becomes 7.
            int now = blocksChanged.getOrDefault(id, 0);
            int then = blocksAtLastObservation.getOrDefault(id, 0);
            blocksAtLastObservation.put(id, now);
            if (now > then) {
                MemoryManager.record(player, data, "tends_the_world",
                    MemoryCategory.TEMPORARY, "memory.solnolix.tends_the_world", day, 1.0D);
            }
        }

        // Pruning runs on every observation, but the data is marked dirty only when something was
        // actually removed.
        int pruned = st.memories().pruneTemporary(day, EclipseConfig.memoryTemporaryMaxAgeDays());
        if (pruned > 0) {
            data.setDirty();
        }
    }
}
