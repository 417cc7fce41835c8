package com.solnolix.doll.ledger;

/**
 * A bag of the content words the Doll has been exposed to (observed lines, the here block, and
 * the words she was given) — what a phrase is checked against before she may say it.
 */
public final class Facts {

    /** English + Hebrew function words that carry no claim and are never checked. */
    private static final java.util.Set<String> STOP = java.util.Set.of(
            "the", "a", "an", "and", "or", "but", "is", "are", "was", "were", "be", "been", "am",
            "i", "you", "your", "yours", "me", "my", "mine", "he", "him", "his", "she", "her",
            "it", "its", "we", "us", "they", "them", "this", "that", "these", "those", "there",
            "here", "to", "of", "in", "on", "at", "for", "with", "from", "by", "as", "so", "not",
            "no", "yes", "do", "did", "does", "have", "has", "had", "will", "would", "can",
            "could", "what", "why", "how", "when", "where", "who", "if", "then", "than", "too",
            "very", "something", "anything", "nothing", "everything", "thing", "things", "someone",
            "somewhere", "anywhere", "anyone", "much", "many", "more", "less", "again", "still",
            // Hebrew function words
            "משהו", "כלום", "דבר", "דברים", "מישהו", "איפשהו", "הכול", "עוד", "שוב", "יותר",
            "אני", "אתה", "את", "הוא", "היא", "אנחנו", "הם", "זה", "זאת", "של", "לי", "לך",
            "לו", "יש", "אין", "לא", "כן", "מה", "למה", "איך", "מתי", "איפה", "כי", "אבל",
            "או", "גם", "עם", "על", "אל", "כמו", "הכל", "רק", "היה", "הייתה", "אז", "ואז",
            "ה");

    private final java.util.Set<String> tokens;

    /**
     * Holds the given set without copying; only the factory builds one, so nothing else holds a
     * reference.
     */
    private Facts(java.util.Set<String> tokens) {
        this.tokens = tokens;
    }

    /**
     * Builds the fact bag from every line the Doll could legitimately be echoing: the observed
     * lines, the here block, and the words she was given.
     */
    public static Facts of(java.util.List<String> observedLines, String hereBlock,
                           java.util.List<String> hisWords) {
        // A set, so repeated words across sources count once; insertion order is kept but not
        // relied on by licenses.
        java.util.Set<String> tokens = new java.util.LinkedHashSet<>();
        for (String line : observedLines) tokens.addAll(contentWords(line));
        tokens.addAll(contentWords(hereBlock));
        for (String w : hisWords) tokens.addAll(contentWords(w));
        return new Facts(tokens);
    }

    /**
     * True if every content word of {@code phrase} is licensed by the observed facts. A phrase
     * with NO content words is licensed (e.g. a bare yes/no).
     */
    public boolean licenses(String phrase) {
        java.util.List<String> words = contentWords(phrase);
        if (words.isEmpty()) return true;
        // Matching is exact after lowercasing: a plural or inflected form not present in the bag
        // fails the phrase.
        for (String w : words) if (!this.tokens.contains(w)) return false;
        return true;
    }

    public int size() {
        return this.tokens.size();
    }

    /** Lowercased word tokens, stop-words and short fragments removed, apostrophes folded. */
    public static java.util.List<String> contentWords(String s) {
        java.util.List<String> out = new java.util.ArrayList<>();
        if (s == null || s.isBlank()) return out;
        // Splits on any run of characters that are neither letters, digits nor apostrophes, so
        // Hebrew letters stay inside words; a leading separator yields an empty first token,
        // dropped by the length check below.
        for (String raw : s.toLowerCase(java.util.Locale.ROOT).split("[^\\p{L}\\p{N}']+")) {
            String w = raw.replace("'", "");
            // Apostrophes are folded before the length and stop-word checks, so "don't" is kept
            // and matched as "dont", and a lone "'s" leaves "s" and is dropped.
            if (w.length() < 2 || STOP.contains(w)) continue;
            out.add(w);
        }
        return out;
    }
}
