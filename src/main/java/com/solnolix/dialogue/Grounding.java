package com.solnolix.dialogue;

import java.util.Optional;
import java.util.function.Predicate;

/**
 * The grounding rule of dialogue: a line is eligible when the stage is in its
 * range and, if it names a memory, that memory has been seen. A line naming
 * no memory needs nothing seen.
 */
public final class Grounding {
    private Grounding() {}

    /**
     * @param seen tells whether a memory has been seen.
     */
    public static boolean eligible(int minStage, int maxStage, Optional<String> requiresMemory,
                                   int stage, Predicate<String> seen) {
        // Bounds are inclusive, as in EntityLine.stageInRange.
        if (stage < minStage || stage > maxStage) return false;
        // The predicate is consulted only when a memory is named.
        return requiresMemory.map(seen::test).orElse(true);
    }
}
