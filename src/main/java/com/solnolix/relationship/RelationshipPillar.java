package com.solnolix.relationship;

import java.util.Locale;

/**
 * The five pillars of her relationship with a player. Bonding and the client mind index arrays by
 * ordinal, so the order is fixed.
 */
public enum RelationshipPillar {
    FAMILIARITY,
    TRUST,
    CURIOSITY,
    ATTACHMENT,
    UNCERTAINTY;

    public static final double MIN = 0.0;
    public static final double MAX = 100.0;

    /** Save key and chat label. */
    public String key() {
        // Locale.ROOT keeps save keys the same whatever the system locale is.
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * 120 gives 100 and -5 gives 0. NaN comes back as NaN.
     */
    public static double clamp(double value) {
        return Math.max(MIN, Math.min(MAX, value));
    }
}
