/*
 * Updates a player's LanguageData from text they said. learn splits the text into lowercase words,
 * drops short words and stopwords, and counts the rest under a vocabulary cap. It also keeps
 * recency-ordered phrase and greeting lists trimmed from the oldest end. teach only counts words,
 * with looser filtering, and reset clears every list and counter. Each path that changes data
 * calls setDirty.
 */
package com.solnolix.language;

import com.solnolix.persistence.LanguageData;
import com.solnolix.util.EclipseLog;

import java.util.Locale;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;

/**
 * The Entity's learned language: word counts, recent phrases and the
 * player's own greetings, gathered from what the player says.
 */
public final class LanguageManager {

    private LanguageManager() {
    }

    /**
     * Compared after lowercasing and punctuation stripping, and used only by learn, not by teach.
     */
    private static final Set<String> STOPWORDS = Set.of(
            "the", "a", "an", "to", "of", "and", "or", "but", "is", "are", "am",
            "was", "were", "be", "been", "do", "does", "did", "i", "you", "he",
            "she", "it", "we", "they", "me", "my", "your", "our", "on", "in",
            "at", "for", "with", "this", "that", "then", "so", "if", "no",
            "yes", "not", "can", "will", "would", "just", "here", "there", "up");
    // caps on what is kept
    private static final int MAX_WORDS = 240;
    private static final int MAX_PHRASES = 40;
    private static final int MAX_GREETINGS = 24;
    private static final int MAX_WORD_LENGTH = 24;
    private static final int MAX_PHRASE_LENGTH = 120;

    /**
     * Learns words and the phrase from something the player said.
     * {@code wasInitiation} additionally records the phrase as a greeting.
     */
    public static void learn(ServerPlayer player, LanguageData data, String heard, boolean wasInitiation) {
        if (heard == null) return;
        String text = heard.trim();
        if (text.isBlank()) return;

        // Lowercasing uses Locale.ROOT, so "Hello, Friend!" splits into "hello," and "friend!"
        // before cleaning.
        for (String raw : text.toLowerCase(Locale.ROOT).split("\\s+")) {
            // Keeps letters, digits and apostrophes only, so "don't!" becomes "don't" and "..."
            // becomes empty.
            String word = raw.replaceAll("[^\\p{L}\\p{N}']", "");
            // Words under 3 characters are skipped, so "hi" and empty tokens are never counted.
            if (word.length() < 3 || word.length() > MAX_WORD_LENGTH || STOPWORDS.contains(word)) continue;
            int before = data.words().getOrDefault(word, 0);
            // Once 240 distinct words are held, new words are ignored but known words still gain
            // counts. No word is ever evicted.
            if (before == 0 && data.words().size() >= MAX_WORDS) continue;
            data.words().put(word, before + 1);
        }

        // The phrase keeps the player's original casing and is cut to at most 120 characters.
        String phrase = clip(text, MAX_PHRASE_LENGTH);
        // Most-recently-heard phrasing stays freshest under any cap.
        data.phrases().remove(phrase);
        // The newest phrase sits at the end and trimming removes index 0, so a 41st distinct
        // phrase drops the oldest one.
        data.phrases().add(phrase);
        while (data.phrases().size() > MAX_PHRASES) data.phrases().remove(0);

        // Counts one address per call, however many words were learned.
        data.setTimesAddressed(data.timesAddressed() + 1);
        if (wasInitiation) {
            data.setTimesInitiated(data.timesInitiated() + 1);
            // Greetings use the same move-to-end scheme as phrases, capped at 24.
            data.greetings().remove(phrase);
            data.greetings().add(phrase);
            while (data.greetings().size() > MAX_GREETINGS) data.greetings().remove(0);
        }
        data.setDirty();

        EclipseLog.mind("[language] learned from {}: '{}' (words={}, greetings={}, initiated={})",
                player.getName().getString(), clip(text, 40),
                data.words().size(), data.greetings().size(), data.timesInitiated());
    }

    /**
     * Adds the words of {@code text} to the vocabulary only; no phrases,
     * greetings or counters are touched.
     */
    public static void teach(LanguageData data, String text) {
        if (text == null || text.isBlank()) return;
        boolean changed = false;
        for (String raw : text.toLowerCase(Locale.ROOT).split("\\s+")) {
            String word = raw.replaceAll("[^\\p{L}\\p{N}']", "");
            // Unlike learn, two-letter words are accepted here and stopwords are not filtered.
            if (word.length() < 2 || word.length() > MAX_WORD_LENGTH) continue;
            if (data.words().getOrDefault(word, 0) == 0 && data.words().size() >= MAX_WORDS) continue;
            // merge starts a new word at 1 and otherwise adds 1 to its count.
            data.words().merge(word, 1, Integer::sum);
            changed = true;
        }
        // Only marked dirty if at least one word was counted.
        if (changed) data.setDirty();
    }

    public static void reset(LanguageData data) {
        data.words().clear();
        data.greetings().clear();
        data.phrases().clear();
        data.setTimesAddressed(0);
        data.setTimesInitiated(0);
        data.setDirty();
    }

    /**
     * Trims before measuring, so the 40-character log preview and the 120-character phrase both
     * count from the first non-blank character.
     */
    private static String clip(String s, int max) {
        s = s.trim();
        return s.length() <= max ? s : s.substring(0, max);
    }
}
