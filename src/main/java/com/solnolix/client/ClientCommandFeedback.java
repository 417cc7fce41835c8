package com.solnolix.client;

import net.minecraft.network.chat.Component;

/**
 * Lets shared client command logic report back without depending on a loader-specific command source.
 */
@FunctionalInterface
public interface ClientCommandFeedback {
    /** @param error true for a failure, false for neutral feedback */
    void send(Component message, boolean error);

    /**
     * Shorthand for neutral feedback, equivalent to send(message, false).
     */
    default void ok(Component message) {
        send(message, false);
    }

    /**
     * Shorthand for error feedback, equivalent to send(message, true).
     */
    default void fail(Component message) {
        send(message, true);
    }
}
