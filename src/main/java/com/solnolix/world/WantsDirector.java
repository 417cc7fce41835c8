package com.solnolix.world;

import com.solnolix.entity.doll.DollEntity;
import com.solnolix.memory.MemoryCategory;
import com.solnolix.memory.MemoryManager;
import com.solnolix.net.RelationshipSyncHandler;
import com.solnolix.persistence.EclipseSavedData;
import com.solnolix.relationship.RelationshipManager;
import com.solnolix.relationship.RelationshipPillar;
import com.solnolix.util.EclipseLog;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * The wants engine. At most once per game day, while his doll is near, she may
 * ask him for something: stay close until morning, do not go below y=0 before
 * dusk, or keep talking to her.
 *
 * <p>Kept: the Trust pillar rises and Attachment grows. Broken: the Uncertainty
 * pillar rises and Trust falls. Either outcome is recorded as a memory. A want
 * dissolves unjudged if her night shape is out, or if a STAY or DONT_GO_DEEP
 * want runs past its deadline.
 */
public final class WantsDirector {
    public static final WantsDirector INSTANCE = new WantsDirector();

    private static final long ONE_WANT_A_DAY = 1L;
    /** A doll within this range of him lets her ask. */
    private static final double ASK_RANGE = 16.0;
    /** Straying farther than this from the anchor too long, during a STAY, breaks it. */
    private static final double STAY_RADIUS = 64.0;
    private static final int STAY_GRACE_TICKS = 600;
    /**
     * 1200 ticks.
     */
    private static final long STAY_MIN_REAL_TICKS = 20L * 60L; // at least a minute since the ask
    private static final long CLOCK_WANT_BACKSTOP_TICKS = 24000L;
    private static final long DUSK_STARTS = 11500L;
    private static final long DUSK_ENDS = 12500L;
    private static final long MORNING_ENDS = 1000L;
    private static final int DEEP_Y = 0;
    /** How long he must have been silent before she asks him to keep talking. */
    private static final long SILENCE_BEFORE_ASK_TICKS = 20L * 60L * 20L;
    /**
     * 12000 ticks, or 10 real minutes, to answer.
     */
    private static final long KEEP_TALKING_WINDOW_TICKS = 20L * 60L * 10L;

    private static final int STAY_MIN_STAGE = 5;
    private static final int DONT_GO_DEEP_MIN_STAGE = 4;
    private static final int KEEP_TALKING_MIN_STAGE = 3;

    private static final double KEPT_TRUST = 6.0;
    private static final double KEPT_ATTACHMENT = 4.0;
    private static final double BROKEN_UNCERTAINTY = 8.0;
    private static final double BROKEN_TRUST = -4.0;

    private WantsDirector() {}

    public enum Kind {
        STAY("stay"), DONT_GO_DEEP("dont_go_deep"), KEEP_TALKING("keep_talking");
        private final String key;
        Kind(String key) { this.key = key; }
        public String key() { return key; }
    }

    private static final class Want {
        Kind kind;
        long askedDay;
        long askedGameTick;
        long expiresAtTick;
        /** STAY only: where and in which dimension he should stay. */
        BlockPos anchor;
        ResourceKey<Level> dimension;
        int strayTicks;
        boolean answered; // KEEP_TALKING: he spoke to her within the window
    }

    private final Map<UUID, Want> wants = new HashMap<>();
    private final Map<UUID, Long> lastWantDay = new HashMap<>();
    private final Map<UUID, Long> lastSpokeTick = new HashMap<>();

    /** Display key for the client. Empty = nothing on her mind. */
    public String activeWantKey(ServerPlayer player) {
        Want want = wants.get(player.getUUID());
        // The ask day is part of the key, so two asks of the same kind on different days differ,
        // for example "stay:3" and "stay:4".
        return want == null ? "" : want.kind.key() + ":" + want.askedDay;
    }

    /** Called when he speaks to her; answers a pending KEEP_TALKING want. */
    public void onSpokeToHer(ServerPlayer player) {
        lastSpokeTick.put(player.getUUID(), player.level().getGameTime());
        Want want = wants.get(player.getUUID());
        if (want != null && want.kind == Kind.KEEP_TALKING) {
            want.answered = true;
        }
    }

    /** Runs once a second: judges the pending want, or maybe asks a new one. */
    public void onPlayerTick(ServerPlayer player) {
        long now = player.level().getGameTime();
        // Judging and asking happen only every 20th game tick, so each pass stands for one second;
        // the stray counter below adds 20 per pass on that basis.
        if (now % 20L != 0) return;
        // Seeds the silence clock on his first pass, so a player who never spoke is measured from
        // when he was first seen, not from tick 0.
        lastSpokeTick.putIfAbsent(player.getUUID(), now);

        Want want = wants.get(player.getUUID());
        if (want != null) {
            judge(player, want, now);
            return;
        }
        maybeWant(player, now);
    }

    public void onLogout(ServerPlayer player) {
        wants.remove(player.getUUID());
        lastSpokeTick.remove(player.getUUID());
    }

    private void maybeWant(ServerPlayer player, long now) {
        // The day index takes the larger of the overworld clock and game time. For example, a
        // clock of 30000 and a game time of 20000 give day 1.
        long day = Math.max(player.level().getOverworldClockTime(), now)
            / 24000L;
        // A stored day at or past the current one blocks asking, so there is at most one ask per
        // day. The -1 default lets day 0 ask.
        if (lastWantDay.getOrDefault(player.getUUID(), -1L) >= day) return;
        if (!dollNear(player)) return;

        int stage = EclipseSavedData.get(player).state(player).relationship().stage().ordinal();
        long dayTime = player.level().getOverworldClockTime() % 24000L;

        Want want = null;
        // Branch order matters. STAY is only possible inside the dusk window (11500 to 12500), and
        // the other two need dayTime before 11500. So nothing is ever asked from 12501 until the
        // day wraps.
        if (dayTime >= DUSK_STARTS && dayTime <= DUSK_ENDS && stage >= STAY_MIN_STAGE
            && ThreadLocalRandom.current().nextInt(3) == 0) {
            want = new Want();
            want.kind = Kind.STAY;
            want.anchor = player.blockPosition();
            want.dimension = player.level().dimension();
            want.expiresAtTick = now + CLOCK_WANT_BACKSTOP_TICKS;
        } else if (dayTime < DUSK_STARTS && stage >= KEEP_TALKING_MIN_STAGE
            && now - lastSpokeTick.getOrDefault(player.getUUID(), now) >= SILENCE_BEFORE_ASK_TICKS
            && ThreadLocalRandom.current().nextInt(4) == 0) {
            want = new Want();
            want.kind = Kind.KEEP_TALKING;
            want.expiresAtTick = now + KEEP_TALKING_WINDOW_TICKS;
        } else if (dayTime < DUSK_STARTS && stage >= DONT_GO_DEEP_MIN_STAGE
            && player.level().dimension().equals(Level.OVERWORLD)
            && player.blockPosition().getY() > DEEP_Y + 16
            && ThreadLocalRandom.current().nextInt(6) == 0) {
            want = new Want();
            want.kind = Kind.DONT_GO_DEEP;
            want.expiresAtTick = now + CLOCK_WANT_BACKSTOP_TICKS;
        }
        if (want == null) return;

        want.askedDay = day;
        want.askedGameTick = now;
        wants.put(player.getUUID(), want);
        lastWantDay.put(player.getUUID(), day);
        RelationshipSyncHandler.push(player);
        EclipseLog.mind("[wants] she wants {} of {} (day {})", want.kind, player.getName().getString(), day);
    }

    private void judge(ServerPlayer player, Want want, long now) {
        long dayTime = player.level().getOverworldClockTime() % 24000L;

        // Her night shape being out dissolves any want, unjudged.
        if (monsterOut(player)) {
            dissolve(player, "her night shape is out");
            return;
        }

        switch (want.kind) {
            case STAY -> {
                // The backstop is one full day (24000 ticks) after the ask, so a STAY that never
                // reaches a kept morning dissolves rather than breaks.
                if (now >= want.expiresAtTick) { dissolve(player, "the morning never came"); return; }
                boolean sameDim = player.level().dimension().equals(want.dimension);
                double dist = sameDim
                    ? Math.sqrt(player.blockPosition().distSqr(want.anchor)) : Double.MAX_VALUE;
                if (dist > STAY_RADIUS) {
                    // Grace is 600 ticks, or 30 seconds. Because the test is strictly greater
                    // than, the 31st straying pass (620) breaks it. Coming back within range
                    // resets the count.
                    want.strayTicks += 20;
                    if (want.strayTicks > STAY_GRACE_TICKS) { verdict(player, false); return; }
                } else {
                    want.strayTicks = 0;
                }
                // Kept needs three things together: dayTime before 1000, at least 1200 ticks since
                // the ask, and being within radius on this pass. An ask at 12000 can therefore
                // only be kept in the next day's 0 to 999 window.
                if (dayTime < MORNING_ENDS && now - want.askedGameTick
                    >= STAY_MIN_REAL_TICKS && dist <= STAY_RADIUS) {
                    verdict(player, true);
                }
            }
            case DONT_GO_DEEP -> {
                if (now >= want.expiresAtTick) { dissolve(player, "the dusk never came"); return; }
                boolean overworld = player.level().dimension().equals(Level.OVERWORLD);
                // The Nether breaks the want at any height. Other non-overworld dimensions neither
                // break nor keep it on depth.
                if ((overworld && player.blockPosition().getY() < DEEP_Y)
                    || player.level().dimension().equals(Level.NETHER)) {
                    verdict(player, false);
                } else if (dayTime >= DUSK_STARTS) {
                    verdict(player, true);
                }
            }
            case KEEP_TALKING -> {
                // Answered is checked before expiry, so speaking on the same pass the window ends
                // still counts as kept.
                if (want.answered) verdict(player, true);
                else if (now >= want.expiresAtTick) verdict(player, false);
            }
        }
    }

    private void dissolve(ServerPlayer player, String why) {
        wants.remove(player.getUUID());
        EclipseLog.mind("[wants] the want dissolved unjudged ({})", why);
        RelationshipSyncHandler.push(player);
    }

    private static boolean monsterOut(ServerPlayer player) {
        // His own non-apparition doll at distortion tier 3 or higher nearby.
        if (player.level() instanceof ServerLevel level) {
            for (DollEntity d : level.getEntitiesOfClass(DollEntity.class,
                player.getBoundingBox().inflate(64.0))) {
                if (!d.isApparition() && player.getUUID().equals(d.getOwnerId())
                    && d.getDistortionTier() >= 3) return true;
            }
        }
        return false;
    }

    private void verdict(ServerPlayer player, boolean kept) {
        // The want is removed before the pillars are adjusted, so the sync push at the end reports
        // no active want.
        wants.remove(player.getUUID());
        EclipseSavedData data = EclipseSavedData.get(player);
        // The day is recomputed at verdict time, so the memory may carry a later day than
        // askedDay. A STAY kept at morning is one example.
        long day = Math.max(player.level().getOverworldClockTime(),
            player.level().getGameTime()) / 24000L;
        if (kept) {
            RelationshipManager.adjust(player, data, RelationshipPillar.TRUST, KEPT_TRUST);
            RelationshipManager.adjust(player, data, RelationshipPillar.ATTACHMENT, KEPT_ATTACHMENT);
            MemoryManager.record(player, data, "kept_your_word", MemoryCategory.IMPORTANT,
                "memory.solnolix.kept_your_word", day, 1.0);
            EclipseLog.mind("[wants] {} KEPT his word", player.getName().getString());
        } else {
            RelationshipManager.adjust(player, data, RelationshipPillar.UNCERTAINTY, BROKEN_UNCERTAINTY);
            RelationshipManager.adjust(player, data, RelationshipPillar.TRUST, BROKEN_TRUST);
            MemoryManager.record(player, data, "broke_your_word", MemoryCategory.IMPORTANT,
                "memory.solnolix.broke_your_word", day, 1.2);
            EclipseLog.mind("[wants] {} BROKE his word", player.getName().getString());
        }
        RelationshipSyncHandler.push(player);
    }

    private static boolean dollNear(ServerPlayer player) {
        // His own non-apparition doll below distortion tier 3 within asking range.
        if (player.level() instanceof ServerLevel level) {
            for (DollEntity d : level.getEntitiesOfClass(DollEntity.class,
                player.getBoundingBox().inflate(ASK_RANGE))) {
                if (!d.isApparition() && player.getUUID().equals(d.getOwnerId())
                    && d.getDistortionTier() < 3) return true;
            }
        }
        return false;
    }
}
