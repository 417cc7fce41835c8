package com.solnolix.world;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A short, strictly in-memory trail of where each player has stood, sampled infrequently.
 *
 * <p>Not persisted: after a restart the trail rebuilds from the player's ongoing movement.
 */
public final class Breadcrumbs {

    /** Game ticks between samples (20s). */
    private static final int SAMPLE_INTERVAL_TICKS = 20 * 20;
    /** Minimum distance from the previous crumb before a new one is kept. */
    private static final double MIN_SPACING = 20.0;
    /** Max crumbs retained per player. */
    private static final int MAX_CRUMBS = 16;

    /**
     * Plain HashMaps keyed by player UUID; entries stay until forget removes them.
     */
    private static final Map<UUID, Deque<Crumb>> TRAILS = new HashMap<>();
    private static final Map<UUID, Long> LAST_SAMPLE = new HashMap<>();
    /** Distance moved, summed from position deltas; large jumps are not counted. */
    private static final Map<UUID, Double> TRAVELLED = new HashMap<>();
    private static final Map<UUID, Vec3> LAST_SEEN = new HashMap<>();

    private Breadcrumbs() {
    }

    /** One remembered standpoint. */
    public record Crumb(BlockPos pos, ResourceKey<Level> dimension, long gameTime) {
    }

    /** Record the player's current position if enough time/distance has passed. */
    public static void sample(ServerPlayer player) {
        ServerLevel level = player.level();
        long now = level.getGameTime();
        UUID id = player.getUUID();
        // Distance travelled is measured every call; a jump of 64 blocks or more is a position
        // change, not walking, so it never counts.
        Vec3 here = player.position();
        // Updated on every call, before the interval check, so distance sums the steps between
        // calls rather than between samples.
        var before = LAST_SEEN.put(id, here);
        // Compared squared: a step of 64 blocks or more, a squared distance of 4096 or more, is
        // not counted.
        if (before != null && before.distanceToSqr(here) < 64.0 * 64.0) {
            TRAVELLED.merge(id, before.distanceTo(here), Double::sum);
        }
        Long last = LAST_SAMPLE.get(id);
        // A player's first call always passes because no stamp exists yet.
        if (last != null && now - last < SAMPLE_INTERVAL_TICKS) {
            return;
        }
        // The stamp is set before the ground check, so a skipped airborne sample waits a full 400
        // ticks for another try.
        LAST_SAMPLE.put(id, now);
        if (!player.onGround() || player.isPassenger() || player.isInWater()) {
            return; // keep the trail along reachable, stable ground
        }
        Deque<Crumb> trail = TRAILS.computeIfAbsent(id, k -> new ArrayDeque<>());
        BlockPos pos = player.blockPosition();
        Crumb newest = trail.peekLast();
        // Spacing is checked only within the same dimension; a crumb after a dimension change is
        // always kept.
        if (newest != null && newest.dimension().equals(level.dimension())
                && Math.sqrt(newest.pos().distSqr(pos)) < MIN_SPACING) {
            return;
        }
        trail.addLast(new Crumb(pos, level.dimension(), now));
        // The oldest crumbs are dropped first, leaving at most 16.
        while (trail.size() > MAX_CRUMBS) {
            trail.removeFirst();
        }
    }

    /** Total distance walked so far, without resetting. Read-only: no map entry is created. */
    public static double travelled(UUID id) {
        return TRAVELLED.getOrDefault(id, 0.0);
    }

    /** The player's recorded trail, oldest first. Empty if unknown/forgotten. */
    public static List<Crumb> trail(UUID id) {
        Deque<Crumb> trail = TRAILS.get(id);
        // Returns a copy, so callers cannot change the stored deque.
        return trail == null ? List.of() : new ArrayList<>(trail);
    }

    /**
     * Pick the oldest crumb in the player's own dimension whose age and distance fall within the
     * given bounds and which lies outside the player's forward view. Returns {@code null} when
     * nothing qualifies.
     */
    public static Crumb pick(ServerPlayer player, long minAgeTicks, long maxAgeTicks,
            double minDistance, double maxDistance) {
        ServerLevel level = player.level();
        long now = level.getGameTime();
        var look = player.getLookAngle();
        // Walks oldest first, so the first crumb that qualifies is the oldest.
        for (Crumb crumb : trail(player.getUUID())) {
            if (!crumb.dimension().equals(level.dimension())) {
                continue;
            }
            long age = now - crumb.gameTime();
            if (age < minAgeTicks || age > maxAgeTicks) {
                continue;
            }
            var to = Vec3.atCenterOf(crumb.pos()).subtract(player.position());
            double dist = to.length();
            if (dist < minDistance || dist > maxDistance) {
                continue;
            }
            // Skip anything inside the player's forward cone.
            if (look.dot(to.normalize()) > 0.25) {
                continue;
            }
            return crumb;
        }
        return null;
    }

    /** Drop all state for a player. */
    public static void forget(UUID id) {
        TRAILS.remove(id);
        LAST_SAMPLE.remove(id);
        TRAVELLED.remove(id);
        LAST_SEEN.remove(id);
    }
}
