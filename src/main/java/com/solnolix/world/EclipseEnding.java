package com.solnolix.world;

/** The endings the world can reach. Looked up by ordinal, so new values go last. */
public enum EclipseEnding {
    NONE,
    LOVE,
    RELEASE,
    BAD;

    /**
     * An out-of-range ordinal, as from stored data, falls back to NONE instead of throwing.
     */
    public static EclipseEnding byOrdinal(int ordinal) {
        EclipseEnding[] all = values();
        return ordinal >= 0 && ordinal < all.length ? all[ordinal] : NONE;
    }
}
