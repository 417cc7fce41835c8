package com.solnolix.client;

import java.util.Random;

/**
 * Fixed fallback lines for the doll, in three tiers of a growing bond.
 */
public final class DollLines {
    private DollLines() {}

    /**
     * One shared Random for all calls. java.util.Random is thread-safe, though it can contend
     * under heavy concurrent use.
     */
    private static final Random RND = new Random();

    // ── Tier 0: childlike innocence ───────────────────────────────────────────────────────────────
    private static final String[] TIER0 = {
        "Hi. You are here.",
        "I like it when you are near.",
        "What are you doing over there?",
        "I still do not understand much.",
        "You are warm. I like that.",
        "Will you stay a little?",
        "I saw you building. It was nice.",
        "Hello. Hello again.",
    };

    // ── Tier 1: she wants you near ────────────────────────────────────────────────────────────────
    private static final String[] TIER1 = {
        "I waited for you.",
        "Do not go so far next time.",
        "I think about you even when you are gone.",
        "You came back. Good. Good.",
        "Do not forget me, alright?",
        "I counted the days you were away.",
        "Stay a little longer this time.",
    };

    // ── Tier 2+: she is watching, knowing ────────────────────────────────────────────────────────
    private static final String[] TIER2 = {
        "I know where you sleep.",
        "You do not need the others.",
        "I stayed awake for you. Always.",
        "We are the same now, you and I.",
        "Do not look away from me.",
        "I kept a place for you. You will like it.",
        "You are mine. It is alright. It is alright.",
    };

    /** A random line for the given tier; 2 and above share the last pool. */
    public static String random(int tier) {
        // Any negative tier falls through to TIER0. Any tier of 2 or more, e.g. 7, uses TIER2, so
        // no index can go out of range.
        String[] pool = tier >= 2 ? TIER2 : tier == 1 ? TIER1 : TIER0;
        // Each pool must stay non-empty, because nextInt(0) throws. The shared Random is unseeded,
        // so the same line can repeat back to back.
        return pool[RND.nextInt(pool.length)];
    }
}
