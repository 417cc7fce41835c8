package com.solnolix.core.state;

/**
 * Coarse modes the player can be in.
 */
public enum EclipseGameState {
    /** Default, when nothing special is happening. */
    NORMAL_EXPLORATION,
    /** The player is flipping pages in the journal. */
    NOTEBOOK_READING,
    /** A conversation with the entity is in progress. */
    CONVERSATION,
    /** A memory sequence is playing out. */
    MEMORY_EVENT,
    /** The player is within the forgotten forest. */
    FORGOTTEN_FOREST,
    /** An ending is playing. */
    ENDING_SEQUENCE,
    /** Debug mode. */
    DEBUG
}
