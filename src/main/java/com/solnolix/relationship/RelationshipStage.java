package com.solnolix.relationship;

import java.util.Locale;

/**
 * The relationship stages, in the order the relationship deepens, starting at {@link #DORMANT}.
 */
public enum RelationshipStage {
    DORMANT,
    OBSERVATION,
    RECOGNITION,
    COMMUNICATION,
    FAMILIARITY,
    TRUST,
    ATTACHMENT,
    DEPENDENCE,
    CONFUSION,
    OBSESSION;

    /**
     * Declaration order is the ladder. Reordering the constants changes next, atLeast and
     * isBefore, though saved keys still resolve by name.
     */
    private static final RelationshipStage[] ORDER = values();

    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** True if this stage is at or past {@code other} in the deepening order. */
    public boolean atLeast(RelationshipStage other) {
        return this.ordinal() >= other.ordinal();
    }

    /** True if this stage comes strictly before {@code other}. */
    public boolean isBefore(RelationshipStage other) {
        return this.ordinal() < other.ordinal();
    }

    /** The next stage in the ladder, or {@code this} if already terminal. */
    public RelationshipStage next() {
        // OBSESSION is last and returns itself; tryAdvanceStage treats that equality as terminal.
        return ordinal() + 1 < ORDER.length ? ORDER[ordinal() + 1] : this;
    }

    /** Lookup by key, tolerant of unknown input (returns {@link #DORMANT}). */
    public static RelationshipStage byKey(String key) {
        if (key != null) {
            for (RelationshipStage s : ORDER) {
                if (s.key().equals(key)) {
                    return s;
                }
            }
        }
        // Both null and unknown keys fall back here.
        return DORMANT;
    }
}
