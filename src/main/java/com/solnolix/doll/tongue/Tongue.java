package com.solnolix.doll.tongue;

/**
 * Her tongue: which language she speaks this turn, and which floor she runs on.
 *
 * The language comes from the question, not a setting - ask in Hebrew, she answers in Hebrew.
 *
 * The floor is an enum so this text can be tested with nothing running: FULL lets her reply
 * in Hebrew, ENGLISH_ONLY keeps her to English, NONE means no brain model is configured.
 */
public final class Tongue {
    private Tongue() {}

    /** A language she can speak. */
    public enum Lang {
        EN,
        HE;

        /** Whether this is Hebrew. */
        public boolean hebrew() { return this == HE; }

        /** The key used by prompts and voice lines. */
        public String key() { return this == HE ? "he" : "en"; }
    }

    /** Which floor she runs on. */
    public enum Floor {
        /** Her own tongue. */
        FULL,
        /** English replies only. */
        ENGLISH_ONLY,
        /** No model configured. */
        NONE
    }

    /** The language of this turn, read off what was actually heard. Hebrew script means a
     * Hebrew turn; anything else is English. */
    public static Lang of(String heard) {
        if (heard == null) return Lang.EN;
        for (int i = 0; i < heard.length(); i++) {
            char c = heard.charAt(i);
            // One character in the Hebrew block anywhere decides the turn, so a mostly English
            // line with a single Hebrew letter is a Hebrew turn.
            if (c >= '\u0590' && c <= '\u05FF') return Lang.HE;
        }
        return Lang.EN;
    }

    /**
     * The script-clean check: was this reply actually written in its own script?
     *
     * Hebrew passes only if a Hebrew letter is present AND no letter slipped in from
     * another script. Any non-blank reply passes on a non-Hebrew turn.
     */
    public static boolean scriptClean(String reply, Lang lang) {
        if (reply == null || reply.isBlank()) return false;
        // Non-Hebrew turns are not scanned at all; any script passes there.
        if (lang != Lang.HE) return true;
        boolean sawHebrew = false;
        for (int i = 0; i < reply.length(); i++) {
            char c = reply.charAt(i);
            // Hebrew points and cantillation marks share this block, so they count as Hebrew too.
            if (c >= '\u0590' && c <= '\u05FF') { sawHebrew = true; continue; }
            if (c >= 'A' && c <= 'Z') return false;          // latin
            if (c >= 'a' && c <= 'z') return false;
            if (c >= '\u0400' && c <= '\u04FF') return false; // cyrillic
            if (c >= '\u0600' && c <= '\u06FF') return false; // arabic/persian
            if (c >= '\u3000' && c <= '\u9FFF') return false; // cjk
            if (c >= '\uAC00' && c <= '\uD7AF') return false; // hangul
            // an emoji or any other astral codepoint is a surrogate pair in UTF-16:
            // the high surrogate alone is enough to reject it on a Hebrew turn
            if (Character.isHighSurrogate(c)) return false;
            if (c == '\uFFFD') return false;                  // replacement char, bad decode
        }
        // Digits, spaces and punctuation alone pass the loop but still fail here, since no Hebrew
        // was seen.
        return sawHebrew;
    }

    /** The floor is a pure function of the model id. English-only prefixes are checked
     * first, then the full list; an unknown model gets FULL, and no model gets NONE. */
    public static Floor floorFor(String modelId, java.util.List<String> full,
                                 java.util.List<String> englishOnly) {
        if (modelId == null || modelId.isBlank()) return Floor.NONE;
        String lowerId = modelId.toLowerCase(java.util.Locale.ROOT);
        // English-only prefixes win over full ones, so a model id matching both lists gets
        // ENGLISH_ONLY.
        for (String bad : englishOnly)
            if (!bad.isBlank() && lowerId.startsWith(bad.toLowerCase(java.util.Locale.ROOT)))
                return Floor.ENGLISH_ONLY;
        for (String good : full)
            if (!good.isBlank() && lowerId.startsWith(good.toLowerCase(java.util.Locale.ROOT)))
                return Floor.FULL;
        // Reaching here with a match or without gives the same FULL; the full list only matters
        // for readability of the config.
        return Floor.FULL; // an unknown model tries the full tongue
    }

    /**
     * Starts empty, so the first real model id is always announced.
     */
    private static volatile String announced = ""; // last model we logged a floor for

    /** Log the floor once per new model, so the log plainly says which tongue she has. */
    public static void announce(String modelId, Floor floor) {
        // Only a changed id logs, so alternating between two models logs every switch.
        if (modelId == null || modelId.equals(announced)) return;
        announced = modelId;
        com.solnolix.util.EclipseLog.info("[voice] brain '{}' -> hebrew floor {}", modelId, floor);
    }

    /** The closing instruction for a turn, in the turn's language; monster turns get the shorter one. */
    public static String reminder(Lang lang, boolean monster) {
        if (monster) return lang.hebrew()
                ? "\n[\u05e2\u05e0\u05d9 \u05d1\u05e7\u05d5\u05dc\u05d4: \u05de\u05e9\u05e4\u05d8 \u05e7\u05e6\u05e8 \u05d0\u05d7\u05d3, \u05e9\u05e7\u05d8 \u05d5\u05d9\u05d5\u05d3\u05e2. \u05db\u05dc \u05de\u05d4 \u05e9\u05d0\u05ea \u05d0\u05d5\u05de\u05e8\u05ea \u05db\u05e2\u05d5\u05d1\u05d3\u05d4 \u05e0\u05de\u05e6\u05d0 \u05ea\u05d7\u05ea OBSERVED \u05d0\u05d5 HERE.]"
                : "\n[Answer as her: one short, calm, knowing sentence. Everything you say as a fact is under OBSERVED or HERE.]";
        return lang.hebrew()
                ? "\n[\u05e2\u05e0\u05d9 \u05d1\u05e7\u05d5\u05dc\u05d4 \u05e9\u05dc \u05d4\u05d1\u05d5\u05d1\u05d4: \u05de\u05e9\u05e4\u05d8 \u05e7\u05e6\u05e8 \u05d0\u05d7\u05d3 \u05d0\u05d5 \u05e9\u05e0\u05d9\u05d9\u05dd, \u05de\u05d9\u05dc\u05d9\u05dd \u05e4\u05e9\u05d5\u05d8\u05d5\u05ea, \u05de\u05d7\u05e9\u05d1\u05d4 \u05d0\u05d7\u05ea.\n \u05db\u05dc \u05de\u05d4 \u05e9\u05d0\u05ea \u05d0\u05d5\u05de\u05e8\u05ea \u05db\u05e2\u05d5\u05d1\u05d3\u05d4 \u05e0\u05de\u05e6\u05d0 \u05ea\u05d7\u05ea OBSERVED \u05d0\u05d5 HERE. \u05e2\u05dc \u05db\u05dc \u05d4\u05e9\u05d0\u05e8 \u05d0\u05ea \u05e9\u05d5\u05d0\u05dc\u05ea, \u05d0\u05d5 \u05e9\u05d5\u05ea\u05e7\u05ea.]"
                : "\n[Answer as the doll. One or two short spoken sentences, plain words, one thought.\n Everything you say as a fact is under OBSERVED or HERE. Anything else you ask about, or you say nothing.]";
    }
}
