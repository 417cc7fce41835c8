package com.solnolix.client;

import java.util.HashSet;
import java.util.Set;

/**
 * Client-side mirror of the pending "you should ask her another question" prompt.
 */
public final class ClientAskState {
    /**
     * The prompt counts as answerable for 90 seconds after asked(); consume() later than that
     * returns empty.
     */
    private static final long WINDOW_MS = 90_000L;
    private static String pendingId = "";
    private static long pendingUntil = 0;
    private static final Set<String> ANSWERED_THIS_SESSION = new HashSet<>();

    private ClientAskState() {}

    public static synchronized void asked(String questionId) {
        pendingId = questionId == null ? "" : questionId;
        pendingUntil = System.currentTimeMillis() + WINDOW_MS;
    }

    /** Consume the pending prompt, returning its id if it is still within its window, else empty. */
    public static synchronized String consume() {
        // Cleared before the window check, so a prompt is consumed at most once even when it has
        // already expired.
        String id = pendingId;
        pendingId = "";
        if (id.isEmpty() || System.currentTimeMillis() > pendingUntil) return "";
        // Only in-window answers are recorded; an expired or empty prompt adds nothing to the
        // session set.
        ANSWERED_THIS_SESSION.add(id);
        return id;
    }

    /** Ids already answered this session. */
    public static synchronized Set<String> answeredThisSession() {
        // Returns an immutable copy, so callers never see later additions or a reset.
        return Set.copyOf(ANSWERED_THIS_SESSION);
    }

    /** Session end: forget the pending prompt and the answered ids. */
    public static synchronized void reset() {
        pendingId = "";
        pendingUntil = 0;
        ANSWERED_THIS_SESSION.clear();
    }
}
