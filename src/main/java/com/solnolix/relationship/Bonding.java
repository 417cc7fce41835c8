package com.solnolix.relationship;

import com.solnolix.memory.Memory;
import com.solnolix.persistence.EclipseSavedData;
import com.solnolix.persistence.LanguageData;
import com.solnolix.util.EclipseLog;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;

/**
 * Bonding as events: each interaction resolves to a source key, diminishes
 * with how many times that source has already paid this day, and lands on
 * the pillars, with positive pay clipped to a per-pillar daily ceiling.
 */
public final class Bonding {

    private Bonding() {
    }

    // ---- daily pillar ceilings -----------------------------

    /** Per-pillar daily ceilings on the positive pay of clipped sources. */
    private static final double[] PILLAR_BUDGET = pay(0.90, 1.20, 0.70, 1.30, 0.55);

    /**
     * Indexed by ordinal, so this array must keep one entry per pillar in declaration order.
     */
    public static double dailyCeiling(RelationshipPillar pillar) {
        return PILLAR_BUDGET[pillar.ordinal()];
    }

    /**
     * Sum of all ceilings, 4.65; used only in the log line.
     */
    public static double dailyCeilingTotal() {
        double total = 0;
        for (double b : PILLAR_BUDGET) total += b;
        return total;
    }

    /**
     * One source of bonding: its key, how many times a day it pays, its base
     * pillar deltas, and whether its positive deltas are clipped to the daily
     * ceilings.
     */
    private static final class Source {
        final String key;
        final int allowance;
        final double[] payout;
        /**
         * Mutable so unclipped() can be chained in the static table; it is set once, at
         * construction time.
         */
        boolean clipped = true; // clipped sources respect the daily ceilings

        Source(String key, int allowance, double[] payout) {
            this.key = key;
            this.allowance = allowance;
            this.payout = payout;
        }

        Source unclipped() {
            this.clipped = false;
            return this;
        }
    }

    /** Pillar deltas in pillar order. */
    private static double[] pay(double familiarity, double trust, double curiosity, double attachment, double uncertainty) {
        // The array order must match RelationshipPillar ordinals, which award indexes by.
        return new double[]{familiarity, trust, curiosity, attachment, uncertainty};
    }

    //               source key / allowance  familiarity  trust  curiosity attachment  uncertainty
    private static final Source SPOKE = new Source("spoke", 6, // speaking to her
            pay(0.50, 0.60, 0.15, 0.45, 0.30));
    private static final Source NEAR = new Source("near", 8, // staying with her
            pay(0.15, 0.05, 0.00, 0.30, 0.00));
    private static final Source TOUCH = new Source("touch", 4, // reaching for her
            pay(0.10, 0.15, 0.00, 0.30, 0.00));
    private static final Source GIFT = new Source("gift", 3, // reaching for her with food in hand
            pay(0.10, 0.40, 0.05, 0.60, 0.00));
    private static final Source SLEPT = new Source("slept", 1, // sleeping beside her
            pay(0.20, 0.60, 0.00, 0.90, 0.10));
    private static final Source QUIET = new Source("quiet", 1, // beside her, but not spoken to
            pay(0.00, 0.00, 0.10, 0.00, 0.90));

    /** Sources paid when a memory with the matching id forms. */
    private static final Map<String, Source> FROM_MEMORY = new HashMap<>();

    /**
     * Keys are memory ids; a later put with the same key replaces the earlier source.
     */
    private static void put(Source s) {
        FROM_MEMORY.put(s.key, s);
    }

    static {
        put(new Source("went_for_you", 3,
                pay(0.30, 0.90, 0.00, 0.90, 0.30)));
        put(new Source("tidied_for_you", 2,
                pay(0.20, 0.60, 0.00, 0.50, 0.00)));
        put(new Source("morning_returned", 1,
                pay(0.20, 0.60, 0.00, 0.80, 0.40)));
        // Unclipped: these pay in full regardless of the daily ceilings.
        put(new Source("brought_home", 1,
                pay(0.00, 6.00, 0.00, 9.00, 2.00)).unclipped());
        put(new Source("found_the_seam", 1,
                pay(0.00, 0.00, 3.00, 0.00, 8.00)).unclipped());
        put(new Source("walked_the_forest", 1,
                pay(0.50, 0.50, 2.00, 1.50, 1.50)).unclipped());
        put(new Source("read_the_stones", 4,
                pay(0.00, 0.00, 0.80, 0.00, 0.80)));
        put(new Source("found_a_scene", 2,
                pay(0.00, 0.00, 0.30, 0.30, 1.60)));
        put(new Source("night_took_me", 1,
                pay(0.00, 0.00, 0.00, 0.00, 1.60)));

        put(new Source("left_waiting", 3,
                pay(0.00, -0.30, 0.00, 0.30, 1.20)));

        // Harm done to her: trust falls, uncertainty rises.
        put(new Source("used_my_words", 1,
                pay(0.00, -0.50, 0.00, 0.50, 2.50)));
        put(new Source("thrown_away", 2,
                pay(0.00, -1.50, 0.00, 0.00, 1.80)));
        put(new Source("doll_struck", 3,
                pay(0.00, -1.00, 0.00, 0.00, 1.20)));
        put(new Source("doll_burned", 2,
                pay(0.00, -2.50, 0.00, 0.00, 2.50)));
        put(new Source("doll_killed", 2,
                pay(0.00, -3.00, 0.00, 0.00, 3.00)));
    }

    /** She was spoken to: pays the spoke source, scaled by substance and reduced for repeating the last line. */
    public static void spokeToHer(ServerPlayer player, boolean sheIsPresent, String heard, int novelWords) {
        // Uninformed players and empty or whitespace-only lines pay nothing and leave the last
        // spoken line unchanged.
        if (!sheIsPresent || heard == null || heard.isBlank()) return;
        EclipseSavedData data = EclipseSavedData.get(player);
        RelationshipProfile profile =
                data.state(player).relationship();
        long day = worldDay(player);
        // The line is trimmed and lowercased before hashing, so repeats differing only in case or
        // outer spaces still count as repeats.
        int hash = heard.trim().toLowerCase(Locale.ROOT).hashCode();
        double scale = substance(heard);
        // Repeating the last line pays a fifth.
        if (hash == profile.lastSpokenHash()) scale *= 0.2;
        // Recorded even when award then pays nothing; wentUnspokenTo reads the day.
        profile.setLastSpokenHash(hash);
        profile.setLastSpokenDay(day);
        data.setDirty();
        // Cloned because the uncertainty bonus is added in place and must not change the shared
        // SPOKE payout.
        double[] payout = SPOKE.payout.clone();
        // New words raise her uncertainty.
        payout[RelationshipPillar.UNCERTAINTY.ordinal()] += Math.min(0.45, novelWords * 0.15);
        award(player, data, day, SPOKE.key, SPOKE.allowance, true, scale, payout);
    }

    /** A formed memory pays its source, if it has one. */
    public static void onMemoryFormed(ServerPlayer player, EclipseSavedData data, Memory memory) {
        Source source = FROM_MEMORY.get(memory.id());
        if (source == null) return; // not a bonding memory
        award(player, data, worldDay(player), source.key, source.allowance, source.clipped, 1.0, source.payout);
    }

    // ---- ticked and interaction channels: clipped, like any bond ----

    /** Stayed near her; carrying her counts for more. */
    public static void stayedNear(ServerPlayer player, boolean carryingHer) {
        EclipseSavedData data = EclipseSavedData.get(player);
        // Carrying her scales the payout by 1.4, with the daily ceilings still applying.
        award(player, data, worldDay(player), NEAR.key, NEAR.allowance, true, carryingHer ? 1.4 : 1.0, NEAR.payout);
    }

    /** Reached for her, with or without food in hand. */
    public static void reachedForHer(ServerPlayer player, boolean carryingFood) {
        EclipseSavedData data = EclipseSavedData.get(player);
        Source source = carryingFood ? GIFT : TOUCH;
        award(player, data, worldDay(player), source.key, source.allowance, true, 1.0, source.payout);
    }

    /** Slept beside her. */
    public static void sleptBesideHer(ServerPlayer player) {
        EclipseSavedData data = EclipseSavedData.get(player);
        award(player, data, worldDay(player), SLEPT.key, SLEPT.allowance, true, 1.0, SLEPT.payout);
    }

    /** Beside her without having spoken to her today. */
    public static void wentUnspokenTo(ServerPlayer player) {
        EclipseSavedData data = EclipseSavedData.get(player);
        long day = worldDay(player);
        RelationshipProfile profile =
                data.state(player).relationship();
        // Any speech today suppresses the quiet payout.
        if (profile.lastSpokenDay() == day) return; // already spoke to her today
        award(player, data, day, QUIET.key, QUIET.allowance, true, 1.0, QUIET.payout);
    }

    /**
     * Apply a source: pays up to its allowance per day, the n-th payment
     * divided by n. Clipped sources have their positive deltas capped to what
     * remains of each pillar's daily ceiling, and charge what they pay. A
     * source that pays nothing is not noted.
     */
    private static void award(
            ServerPlayer player, EclipseSavedData data, long day,
            String key, int allowance, boolean clipped, double scale, double[] payout) {
        // A scale of zero, for example a line with no two-character tokens, pays nothing and is
        // not counted.
        if (scale <= 0) return;
        RelationshipProfile profile =
                data.state(player).relationship();
        // On the first award of a new day, counts and spend roll over before reading them.
        if (profile.bondDay() != day) {
            profile.rollBondDay(day);
            data.setDirty();
        }
        int already = profile.bondCount(key);
        if (already >= allowance) return; // allowance used up today
        // The nth payment today is divided by n. For example, the third spoke with full substance
        // pays half of it.
        double factor = (1.0 / (1 + already)) * scale;
        if (factor <= 0) return;
        boolean applied = false;
        for (RelationshipPillar pillar : RelationshipPillar.values()) {
            double raw = payout[pillar.ordinal()] * factor;
            if (raw == 0) continue;
            double applying = raw;
            // Only positive deltas are clipped and charged; negative deltas always apply in full.
            if (clipped && raw > 0) {
                // Remaining ceiling for this pillar. For example, trust 1.20 with 0.90 spent caps
                // a 0.60 pay at 0.30.
                applying = Math.min(raw, PILLAR_BUDGET[pillar.ordinal()] - profile.bondSpent(pillar));
                if (applying <= 0) continue; // this pillar's ceiling is reached today
            }
            if (clipped && applying > 0) profile.chargeBond(pillar, applying);
            RelationshipManager.adjust(player, data, pillar, applying);
            applied = true;
        }
        // The count rises only when some pillar actually moved, so a fully capped source keeps its
        // allowance.
        if (!applied) return; // nothing was paid, so do not note it
        profile.noteBond(key);
        data.setDirty();
        EclipseLog.relationship("{}: bond '{}' #{} x{} (day spend {}/{})",
                player.getName().getString(), key, already + 1,
                String.format("%.2f", factor),
                String.format("%.2f", profile.bondSpentTotal()), String.format("%.2f", dailyCeilingTotal()));
    }

    /** Substance of what was said: tokens of two or more characters, full weight at three. */
    private static double substance(String heard) {
        int words = 0;
        for (String raw : heard.trim().split("\\s+")) {
            if (raw.length() >= 2) words++;
        }
        // Two tokens give 0.67; three or more give the full 1.0.
        return Math.min(1.0, words / 3.0);
    }

    /** How many of the heard line's words are ones she doesn't know yet. */
    public static int novelWordCount(LanguageData data, String heard) {
        if (data == null || heard == null) return 0;
        int novel = 0;
        for (String raw : heard.toLowerCase(Locale.ROOT).split("\\s+")) {
            // Punctuation other than apostrophes is stripped; words of 3 to 24 characters count.
            String word = raw.replaceAll("[^\\p{L}\\p{N}']", "");
            if (word.length() >= 3 && word.length() <= 24 && !data.words().containsKey(word)) novel++;
        }
        return novel;
    }

    /** The in-world day, from the later of the overworld clock and the game time. */
    public static long worldDay(ServerPlayer player) {
        // A day is 24000 ticks; taking the larger clock keeps the day from going backwards if one
        // of them lags.
        return Math.max(player.level().getOverworldClockTime(), player.level().getGameTime()) / 24000L;
    }
}
