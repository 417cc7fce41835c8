package com.solnolix.dialogue;

import java.util.Locale;

/** What a line *is*. */
public enum DialogueCategory {
    GREETING,
    OBSERVATION,
    QUESTION,
    REFLECTION,
    SILENCE;

    /** Stable lowercase key used in dialogue JSON. */
    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Unknown or null keys fall back to OBSERVATION rather than failing, so a misspelled category
     * in JSON loads silently as an observation.
     */
    public static DialogueCategory byKey(String key) {
        if (key != null) {
            for (DialogueCategory c : values()) {
                if (c.key().equals(key)) {
                    return c;
                }
            }
        }
        return OBSERVATION;
    }
}
