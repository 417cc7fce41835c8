package com.solnolix.doll.tongue;

import java.util.List;

/**
 * The authored dreaming.
 *
 * Not random substitution over everything - a small authored map of words to their others,
 * each swapped only as a whole word.
 *
 * Deterministic. The pick is a pure function of the word and the Minecraft day, so at a given
 * depth she dreams the same way the same day.
 */
public final class Warp {
    private Warp() {}

    private static final int TIER1_PERCENT = 18;
    private static final int TIER2_PERCENT = 45;

    /**
     * Apply the authored warp to a reply at the player's tier, for this language.
     *
     * @param quote     the localized line
     * @param tier      the player's tier (0 no warp, 1 light, 2 and up heavy)
     * @param worldDay  the Minecraft day, the dream's clock
     * @param lang      the tongue to warp words from
     * @return the warped line, or the line unchanged when nothing applies
     */
    public static String apply(String quote, int tier, long worldDay, Tongue.Lang lang) {
        if (tier <= 0 || quote == null || quote.isBlank()) return quote;
        List<String[]> pairs = com.solnolix.doll.voice.VoiceLibrary.warpPairs(lang);
        if (pairs.isEmpty()) return quote;
        int percent = tier >= 2 ? TIER2_PERCENT : TIER1_PERCENT;
        String out = quote;
        for (String[] pair : pairs) {
            String from = pair[0];
            // Pairs apply in order over the already warped text, so an earlier replacement can
            // create or remove a later match.
            if (from.isBlank() || !out.contains(from)) continue;
            // same day, same word, same pick
            int hash = (int) ((worldDay * 31L + from.hashCode()) & 0x7FFFFFFF);
            // The pick is per word and day: at tier 1 a given word warps on about 18% of days, at
            // tier 2 and up on about 45%.
            if (hash % 100 >= percent) continue;  // most of the time the word is spoken true
            java.util.regex.Pattern wholeWord = java.util.regex.Pattern
                    .compile("(?<!\\p{L})" + java.util.regex.Pattern.quote(from) + "(?!\\p{L})");
            out = wholeWord.matcher(out)
                    .replaceAll(java.util.regex.Matcher.quoteReplacement(pair[1]));
        }
        return out;
    }
}
