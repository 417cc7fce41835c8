/*
 * Keeps the doll's learned words, greetings and two counters in static volatile fields that set
 * replaces and reset empties, so any thread reads the latest values without locking.
 */
package com.solnolix.client;

import java.util.Collections;
import java.util.List;

/**
 * Client-side mirror of what the doll has learned to say.
 */
public final class ClientLanguageState {
    private static volatile List<String> words = Collections.emptyList();
    private static volatile List<String> greetings = Collections.emptyList();
    private static volatile int timesInitiated = 0;
    private static volatile int wordCount = 0;

    private ClientLanguageState() {}

    public static void set(List<String> learnedWords, List<String> learnedGreetings, int initiated, int count) {
        // Copies are stored, so later edits to the caller's lists don't show here; List.copyOf
        // throws on a null list or a null element.
        words = List.copyOf(learnedWords);
        greetings = List.copyOf(learnedGreetings);
        timesInitiated = initiated;
        wordCount = count;
    }

    public static void reset() {
        words = Collections.emptyList();
        greetings = Collections.emptyList();
        timesInitiated = 0;
        wordCount = 0;
    }

    /** True once the initiation count has reached two. */
    public static boolean hasLearnedToInitiate() {
        // Worked example: set with initiated 1 gives false; 2 or more gives true.
        return timesInitiated >= 2;
    }

    public static int wordCount() { return wordCount; }

    public static List<String> greetings() { return greetings; }
}
