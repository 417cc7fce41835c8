package com.solnolix.doll.brain;

/**
 * One line of the conversation so far.
 *
 * <p>{@code assistant} is the perspective: true for the doll's own lines,
 * false for the player's.
 */
public record Turn(boolean assistant, String text) {

    /**
     * The player's line: assistant is false, so role() gives "user".
     */
    public static Turn his(String text) {
        return new Turn(false, text);
    }

    /**
     * The doll's line: assistant is true, so role() gives "assistant".
     */
    public static Turn hers(String text) {
        return new Turn(true, text);
    }

    public String role() {
        return assistant ? "assistant" : "user";
    }
}
