package com.solnolix.net;

import com.solnolix.core.event.EclipseEvents;
import com.solnolix.entity.doll.DollErrand;
import com.solnolix.memory.Memory;
import com.solnolix.memory.MemoryCategory;
import com.solnolix.net.packet.RelationshipSyncPacket;
import com.solnolix.persistence.EclipseSavedData;
import com.solnolix.persistence.PlayerEclipseState;
import com.solnolix.relationship.RelationshipPillar;
import com.solnolix.world.WantsDirector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;

/**
 * Pushes {@link RelationshipSyncPacket} whenever data the client mirrors
 * changes, and on a slow cadence to catch drift.
 * Every send is guarded so it can't reach a disconnected client.
 */
public final class RelationshipSyncHandler {

    /** Slow-cadence re-sync interval in ticks (30s) to catch drift events don't announce. */
    private static final int RESYNC_INTERVAL_TICKS = 600;

    private RelationshipSyncHandler() {}

    /** Full sync whenever a player logs in. */
    public static void onLogin(ServerPlayer player) {
        EclipseNetwork.toClient(player, build(player));
    }

    public static void push(ServerPlayer player) {
        EclipseNetwork.toClient(player, build(player));
    }

    public static void onStageChanged(EclipseEvents.StageChanged event) {
        push(event.player());
    }

    /** Periodic drift re-sync, throttled here rather than sending every tick. */
    public static void onPlayerTick(ServerPlayer player) {
        // Sends only on ticks where game time is a multiple of 600, so each player re-syncs once
        // every 30 seconds.
        if (player.level().getGameTime() % RESYNC_INTERVAL_TICKS != 0L) return;
        push(player);
    }

    private static RelationshipSyncPacket build(ServerPlayer player) {
        PlayerEclipseState state = EclipseSavedData.get(player).state(player);
        RelationshipPillar[] pillars = RelationshipPillar.values();
        double[] pillarValues = new double[pillars.length];
        for (int i = 0; i < pillars.length; i++) {
            pillarValues[i] = state.relationship().get(pillars[i]);
        }
        // Sync at most 12 memories, heaviest first and newest breaking ties;
        // weak temporary memories are left out.
        List<Memory> ranked = new ArrayList<>();
        for (Memory m : state.memories().all()) {
            // Temporary memories count only at weight 3.0 or above; other categories are always
            // kept.
            if (m.category() == MemoryCategory.TEMPORARY
                    && m.weight() < 3.0) continue;
            ranked.add(m);
        }
        // Descending by weight, then by day, so a tie between 5.0-weight memories puts the later
        // day first.
        ranked.sort((a, b) -> {
            int byWeight = Double.compare(b.weight(), a.weight());
            return byWeight != 0 ? byWeight : Long.compare(b.day(), a.day());
        });
        List<String> recentMemoryIds = new ArrayList<>();
        List<Long> recentMemoryDays = new ArrayList<>();
        List<Float> recentMemoryWeights = new ArrayList<>();
        // Caps the three parallel lists at 12 entries, kept in step index for index.
        for (int i = 0; i < ranked.size() && recentMemoryIds.size() < 12; i++) {
            Memory m = ranked.get(i);
            recentMemoryIds.add(m.id());
            recentMemoryDays.add(m.day());
            recentMemoryWeights.add((float) m.weight());
        }
        // Day number from overworld time at 24000 ticks per day; for example 50000 ticks is day 2.
        long currentDay = player.level().getOverworldClockTime() / 24000L;
        long firstNoticed = state.relationship().firstNoticedDay();
        // A negative first-noticed day means never noticed and yields 0; the max keeps a clock
        // behind that day from going negative.
        long daysKnown = firstNoticed >= 0L ? Math.max(0L, currentDay - firstNoticed) : 0L;
        boolean away = DollErrand.isRunning(
                player.level().getServer(), player.getUUID());
        // flatten the him-facts map into key, value pairs for the wire
        List<String[]> himFactPairs = new ArrayList<>();
        for (Map.Entry<String, String> e : state.himFacts().entrySet()) {
            himFactPairs.add(new String[]{e.getKey(), e.getValue()});
        }
        return new RelationshipSyncPacket(
                state.relationship().stage().ordinal(),
                pillarValues,
                recentMemoryIds,
                daysKnown,
                state.ending().ordinal(),
                away,
                recentMemoryDays,
                recentMemoryWeights,
                himFactPairs,
                WantsDirector.INSTANCE.activeWantKey(player));
    }
}
