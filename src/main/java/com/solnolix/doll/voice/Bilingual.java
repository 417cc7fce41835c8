package com.solnolix.doll.voice;

import com.solnolix.doll.tongue.Tongue;

/**
 * A phrase the doll may speak, English and Hebrew carried together.
 */
public record Bilingual(String en, String he) {
    /** The form for the language of this turn: Hebrew when asked for and present, else English. */
    public String get(Tongue.Lang lang) {
        // A blank Hebrew form counts as absent, so Hebrew turns fall back to English text.
        if (lang == Tongue.Lang.HE && he != null && !he.isBlank()) return he;
        // Never returns null; a missing English form is "".
        return en == null ? "" : en;
    }

    /** Whether this phrase has a form in the requested language. */
    public boolean has(Tongue.Lang lang) {
        return lang == Tongue.Lang.HE ? he != null && !he.isBlank()
                                      : en != null && !en.isBlank();
    }

    /**
     * Read a phrase that is either a bare English string or a {"en","he"} object.
     */
    public static Bilingual from(com.google.gson.JsonObject o, String key) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull())
            return new Bilingual("", null);
        // A bare string is English-only; its Hebrew is null, so has(HE) is false.
        if (o.get(key).isJsonPrimitive()) return new Bilingual(o.get(key).getAsString(), null);
        return of(o.getAsJsonObject(key));
    }

    /** Read a bilingual object directly (the object IS the phrase, not a field holding one). */
    public static Bilingual of(com.google.gson.JsonObject b) {
        // A missing or null "en" becomes "" while a missing "he" stays null; get() treats both as
        // no text.
        String en = b.has("en") && !b.get("en").isJsonNull() ? b.get("en").getAsString() : "";
        String he = b.has("he") && !b.get("he").isJsonNull() ? b.get("he").getAsString() : null;
        return new Bilingual(en, he);
    }
}
