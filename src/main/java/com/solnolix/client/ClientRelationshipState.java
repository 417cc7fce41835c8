/*
 * Static volatile fields mirror the relationship stage, pillar scores, memory lists, days known,
 * ending, errand flag, facts and current want. Each setter replaces its fields wholesale, and
 * reset puts every field back to its starting value. pillar and tier derive values from whatever
 * is stored at the moment of the call. Each field is volatile on its own, so a reader running
 * during setMind can see some of its fields already new and others still old.
 */
package com.solnolix.client;

import java.util.List;

/**
 * Client-side mirror of the doll's relationship stage plus its internal "mind" (the pillars
 * she scores us against and what she remembers).
 */
public final class ClientRelationshipState {
    private static volatile int stageOrdinal = 0;

    /** Pillar scores, indexed by pillar. */
    private static volatile double[] pillars = new double[0];

    /**
     * The three memory lists come from separate setMind arguments and are read by index in
     * parallel; nothing here checks that their lengths match.
     */
    private static volatile List<String> memoryIds = List.of();
    private static volatile List<Long> memoryDays = List.of();
    private static volatile List<Float> memoryWeights = List.of();
    private static volatile long daysKnown = 0;

    private static volatile int ending = 0;
    private static volatile boolean awayOnErrand = false;
    /**
     * List.copyOf copies the list only, so the String arrays inside are the caller's own.
     */
    private static volatile List<String[]> himFacts = List.of();
    private static volatile String activeWant = "";

    private ClientRelationshipState() {}

    public static void setHimFacts(List<String[]> facts) {
        himFacts = facts == null ? List.of() : List.copyOf(facts);
    }

    public static List<String[]> himFacts() { return himFacts; }

    public static void setActiveWant(String want) {
        activeWant = want == null ? "" : want;
    }

    /** Her current want, or empty if she is not asking for anything. */
    public static String activeWant() { return activeWant; }

    public static void setAwayOnErrand(boolean away) {
        awayOnErrand = away;
    }

    public static boolean awayOnErrand() { return awayOnErrand; }

    public static void set(int ordinal) {
        stageOrdinal = ordinal;
    }

    public static void setEnding(int endingOrdinal) {
        ending = endingOrdinal;
    }

    public static int ending() { return ending; }

    public static void setMind(double[] pillarScores, List<String> ids, List<Long> days, List<Float> weights,
            long knownDays) {
        // The array is kept as passed, not copied; null becomes an empty array, so every pillar
        // lookup then returns 0.0.
        pillars = pillarScores != null ? pillarScores : new double[0];
        memoryIds = ids != null ? List.copyOf(ids) : List.of();
        memoryDays = days != null ? List.copyOf(days) : List.of();
        memoryWeights = weights != null ? List.copyOf(weights) : List.of();
        daysKnown = knownDays;
    }

    public static void reset() {
        stageOrdinal = 0;
        pillars = new double[0];
        memoryIds = List.of();
        memoryDays = List.of();
        memoryWeights = List.of();
        daysKnown = 0L;
        ending = 0;
        awayOnErrand = false;
        himFacts = List.of();
        activeWant = "";
    }

    public static double pillar(int index) {
        // The volatile is read once into a local so the bounds check and the indexing use the same
        // array even if setMind swaps it in between; with five scores, index -1 or 5 yields 0.0.
        double[] p = pillars;
        return index >= 0 && index < p.length ? p[index] : 0.0;
    }

    public static List<String> memoryIds() { return memoryIds; }

    public static List<Long> memoryDays() { return memoryDays; }

    public static List<Float> memoryWeights() { return memoryWeights; }

    public static long daysKnown() { return daysKnown; }

    public static int stageOrdinal() { return stageOrdinal; }

    /** Dialogue tier by stage: 0 below stage 6, 1 for stages 6 and 7, 2 from stage 8. */
    public static int tier() {
        // Worked example: stage 7 fails the first check and passes the second, giving 1; a
        // negative ordinal falls through to 0.
        if (stageOrdinal >= 8) return 2;
        if (stageOrdinal >= 6) return 1;
        return 0;
    }
}
