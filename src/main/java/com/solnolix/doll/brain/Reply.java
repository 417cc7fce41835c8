package com.solnolix.doll.brain;

/**
 * Every outcome of speaking, including the ones where the brain didn't.
 *
 * <p>What tells producers apart downstream is which rung produced the
 * line, and that is what {@link #source} keeps.
 *
 * @param text the line; an ellipsis stands for a non-answer
 * @param source which rung of the ladder produced it
 * @param heard what was understood from the player
 */
public record Reply(String text, Reply.Source source, String heard) {

    /**
     * Ordered from the model's own answer down to silence, matching the order Repair tries its
     * rungs.
     */
    public enum Source {
        /** The model answered and the answer survived verification as given. */
        MODEL,
        /** The verifier cut clean sentences out of a contaminated answer. */
        DEMOTED,
        /** A second model turn re-rendered the suspect phrase. */
        CONVERTED,
        /** One of the doll's own lines. */
        AUTHORED,
        /** Nothing was worth saying. The doll said so, with ellipsis. */
        SILENCE
    }

    /** A line with a known origin. */
    public static Reply of(String text, Source source) {
        return new Reply(text, source, "");
    }

    public static Reply silence() {
        // The ellipsis text here is the same one isSilence() matches, so a reply whose text is
        // "..." counts as silence whatever its source.
        return new Reply("...", Source.SILENCE, "");
    }

    /** This reply, carrying what was understood from the player. */
    public Reply withHeard(String heard) {
        // Text and source are carried over unchanged; only the heard part is replaced.
        return new Reply(text, source, heard);
    }

    /** True when the reply is silence or just an ellipsis. */
    public boolean isSilence() {
        return source == Source.SILENCE || "...".equals(text);
    }

    /** True when the reply is neither silence nor blank. */
    public boolean trustworthy() {
        return !isSilence() && !text.isBlank();
    }
}
