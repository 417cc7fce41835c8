package com.solnolix.relationship;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;

/**
 * One player's relationship: the pillars, the current stage, observation memory, and per-day
 * bond bookkeeping.
 */
public final class RelationshipProfile {

    /**
     * EnumMap keyed by pillar; the constructor fills every pillar, so get never falls back in
     * practice.
     */
    private final Map<RelationshipPillar, Double> pillars = new EnumMap<>(RelationshipPillar.class);
    private RelationshipStage stage = RelationshipStage.DORMANT;
    private long firstNoticedDay = -1L;
    private long lastInteractionDay = -1L;

    // ---- bond engine bookkeeping (reset when the day rolls) --------------------------------
    /** Game day the counters below were charged on. -1 = never. */
    private long bondDay = -1L;
    /** Source key -> activations today. */
    private final Map<String, Integer> bondCounts = new HashMap<>();
    /** Pillar ordinal -> points charged today. */
    private final double[] bondSpent = new double[RelationshipPillar.values().length];
    /** Game day of the last spoken line. -1 = never. */
    private long lastSpokenDay = -1L;
    /** Hash of that line. */
    private int lastSpokenHash = 0;

    public RelationshipProfile() {
        for (RelationshipPillar pillar : RelationshipPillar.values()) {
            // Every pillar starts at 0 except curiosity, which starts at 5.
            pillars.put(pillar, pillar == RelationshipPillar.CURIOSITY ? 5.0 : 0.0);
        }
    }

    // ---- pillars --------------------------------------------------------------------------

    public double get(RelationshipPillar pillar) {
        return pillars.getOrDefault(pillar, 0.0);
    }

    public double set(RelationshipPillar pillar, double value) {
        // Stored values are always clamped; callers compare the returned value with the old one to
        // detect a no-op.
        double clamped = RelationshipPillar.clamp(value);
        pillars.put(pillar, clamped);
        return clamped;
    }

    // ---- stage ----------------------------------------------------------------------------

    public RelationshipStage stage() {
        return stage;
    }

    public void setStage(RelationshipStage stage) {
        this.stage = stage;
    }

    // ---- observation memory ---------------------------------------------------------------

    /** Game day of the very first recorded noticing; {@code -1} if never noticed. */
    public long firstNoticedDay() {
        return firstNoticedDay;
    }

    public void setFirstNoticedDay(long day) {
        this.firstNoticedDay = day;
    }

    public boolean hasBeenNoticed() {
        // -1 means never; any day of 0 or more, including day 0, counts as noticed.
        return firstNoticedDay >= 0;
    }

    public long lastInteractionDay() {
        return lastInteractionDay;
    }

    public void setLastInteractionDay(long day) {
        this.lastInteractionDay = day;
    }

    // ---- bond engine ----------------------------------------------------------------------

    /** Game day the counters last rolled to; -1 = never. */
    public long bondDay() {
        return bondDay;
    }

    /** Game day of the last spoken line; -1 = never. */
    public long lastSpokenDay() {
        return lastSpokenDay;
    }

    public void setLastSpokenDay(long day) {
        this.lastSpokenDay = day;
    }

    public int lastSpokenHash() {
        return lastSpokenHash;
    }

    public void setLastSpokenHash(int hash) {
        this.lastSpokenHash = hash;
    }

    /** Roll the day-scoped counters to {@code day}, clearing counts and spend. */
    public void rollBondDay(long day) {
        // The lastSpoken fields are not reset here and carry across days.
        bondDay = day;
        bondCounts.clear();
        Arrays.fill(bondSpent, 0.0);
    }

    /** Activations noted today for this source (0 if none). */
    public int bondCount(String source) {
        return bondCounts.getOrDefault(source, 0);
    }

    /** Points charged against {@code pillar} today. */
    public double bondSpent(RelationshipPillar pillar) {
        // Indexed by ordinal; the array is sized from values() when the profile is built.
        return bondSpent[pillar.ordinal()];
    }

    /** Sum of every pillar's spend today. */
    public double bondSpentTotal() {
        double total = 0;
        for (double spent : bondSpent) {
            total += spent;
        }
        return total;
    }

    /** Charge {@code points} against {@code pillar} for today. */
    public void chargeBond(RelationshipPillar pillar, double points) {
        // Adds with no clamp or day check; callers roll the day first, or the charge lands on the
        // old day's total.
        bondSpent[pillar.ordinal()] += points;
    }

    public void noteBond(String source) {
        // The first activation stores 1; later ones add 1.
        bondCounts.merge(source, 1, Integer::sum);
    }

    // ---- persistence ----------------------------------------------------------------------

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        CompoundTag pillarTag = new CompoundTag();
        for (RelationshipPillar pillar : RelationshipPillar.values()) {
            // Saved under pillar keys, not ordinals; load reads the same keys, so renaming a key
            // drops its saved value.
            pillarTag.putDouble(pillar.key(), get(pillar));
        }
        tag.put("pillars", pillarTag);
        tag.putString("stage", stage.key());
        tag.putLong("firstNoticedDay", firstNoticedDay);
        tag.putLong("lastInteractionDay", lastInteractionDay);
        CompoundTag bond = new CompoundTag();
        bond.putLong("day", bondDay);
        CompoundTag spentTag = new CompoundTag();
        for (RelationshipPillar pillar : RelationshipPillar.values()) {
            // Spend is also stored by key, so reordering pillars keeps the saved totals matched
            // up.
            spentTag.putDouble(pillar.key(), bondSpent[pillar.ordinal()]);
        }
        bond.put("spentByPillar", spentTag);
        bond.putLong("lastSpokenDay", lastSpokenDay);
        bond.putInt("lastSpokenHash", lastSpokenHash);
        CompoundTag counts = new CompoundTag();
        for (var entry : bondCounts.entrySet()) {
            counts.putInt(entry.getKey(), entry.getValue());
        }
        bond.put("counts", counts);
        tag.put("bonding", bond);
        return tag;
    }

    public static RelationshipProfile load(CompoundTag tag) {
        RelationshipProfile p = new RelationshipProfile();
        // A missing pillar keeps its constructor default; present values go through set and are
        // clamped.
        CompoundTag pillarTag = tag.getCompoundOrEmpty("pillars");
        for (RelationshipPillar pillar : RelationshipPillar.values()) {
            if (pillarTag.contains(pillar.key())) {
                p.set(pillar, pillarTag.getDoubleOr(pillar.key(), 0.0));
            }
        }
        // A missing or unrecognised stage loads as DORMANT.
        p.stage = RelationshipStage.byKey(tag.getStringOr("stage", ""));
        if (tag.contains("firstNoticedDay")) {
            // The fallback 0 is never used because presence is checked first; an absent field
            // stays -1.
            p.firstNoticedDay = tag.getLongOr("firstNoticedDay", 0L);
        }
        if (tag.contains("lastInteractionDay")) {
            p.lastInteractionDay = tag.getLongOr("lastInteractionDay", 0L);
        }
        if (tag.contains("bonding")) {
            CompoundTag bond = tag.getCompoundOrEmpty("bonding");
            // A missing day loads as -1, which marks the counters as never charged.
            p.bondDay = bond.contains("day") ? bond.getLongOr("day", -1L) : -1L;
            if (bond.contains("spentByPillar")) {
                CompoundTag spentTag = bond.getCompoundOrEmpty("spentByPillar");
                for (RelationshipPillar pillar : RelationshipPillar.values()) {
                    p.bondSpent[pillar.ordinal()] = spentTag.getDoubleOr(pillar.key(), 0.0);
                }
            } else if (bond.contains("spent")) {
                // Older format with a single "spent" value: discard the day's accounting.
                p.bondDay = -1L;
            }
            p.lastSpokenDay = bond.contains("lastSpokenDay") ? bond.getLongOr("lastSpokenDay", -1L) : -1L;
            p.lastSpokenHash = bond.getIntOr("lastSpokenHash", 0);
            // A missing counts tag gives an empty compound, so no counts are loaded.
            CompoundTag counts = bond.getCompoundOrEmpty("counts");
            for (String key : counts.keySet()) {
                p.bondCounts.put(key, counts.getIntOr(key, 0));
            }
        }
        return p;
    }
}
