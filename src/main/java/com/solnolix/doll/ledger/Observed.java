package com.solnolix.doll.ledger;

import com.solnolix.doll.tongue.Tongue;
import com.solnolix.doll.tongue.Warp;
import com.solnolix.doll.voice.Bilingual;
import com.solnolix.doll.voice.VoiceLibrary;

/**
 * The receptive working-memory layer: what she KNOWS — remembered lines, things he actually said,
 * the facts he taught her — gathered under an explicit observer header.
 */
public final class Observed {

    /** Below this score a candidate stays silent. */
    private static final double FLOOR = 0.12;

    /** Recency half-life ~2 days. */
    private static final double RECENCY_DECAY = 0.35;

    /** One eligible memory candidate. */
    public record Entry(String memoryId, long day, double weight) {}

    private Observed() {}

    /**
     * Renders the whole OBSERVED layer, starting with the header so an empty selection still
     * says so explicitly. {@code input} is the message she is answering; {@code tier} the bond
     * tier as of THIS prompt.
     */
    public static String render(java.util.List<Entry> candidates, java.util.List<String> hisWords,
                                java.util.List<String[]> himFacts, long worldDay, String input,
                                Tongue.Lang lang, int max, int tier) {
        StringBuilder sb = new StringBuilder(VoiceLibrary.observed("header", lang));
        java.util.List<String> rendered = new java.util.ArrayList<>();
        // What he taught this session, ranked by overlap with the live input, at most two.
        if (himFacts != null && !himFacts.isEmpty() && max > 0) {
            java.util.List<String[]> facts = new java.util.ArrayList<>(himFacts);
            if (input != null && !input.isBlank()) {
                String low = input.toLowerCase(java.util.Locale.ROOT);
                // Descending overlap with the live input; without input the taught facts keep
                // their given order.
                facts.sort((a, b) -> Double.compare(overlap(b[1], low), overlap(a[1], low)));
            }
            // At most two taught lines, fewer when max is one; an unknown fact id is skipped
            // without using a slot.
            for (int i = 0; i < facts.size() && rendered.size() < Math.min(2, max); i++) {
                Bilingual line = VoiceLibrary.himLine(facts.get(i)[0]);
                if (line == null) continue;
                // The taught name passes through her tier's warp.
                rendered.add(line.get(lang).replace("%s",
                        Warp.apply(facts.get(i)[1], tier, worldDay, lang)));
            }
        }
        // The remaining budget goes to select(); when taught lines used it all, select returns
        // nothing.
        rendered.addAll(select(candidates, hisWords, worldDay, input, lang, max - rendered.size(), tier));
        if (rendered.isEmpty()) {
            sb.append('\n').append(VoiceLibrary.observed("empty", lang));
        } else {
            for (String line : rendered) sb.append('\n').append(line);
        }
        return sb.append('\n').toString();
    }

    /**
     * The ordered, budget-truncated entry list. The most recent {@code hisWords} entry is shown
     * as an explicit "last thing he'd given her" (when one exists) — deliberately NOT a score
     * candidate, so it cannot crowd genuine remembrances out. Remainder is scored.
     */
    public static java.util.List<String> select(java.util.List<Entry> candidates, java.util.List<String> hisWords,
                                                long worldDay, String input, Tongue.Lang lang, int max, int tier) {
        java.util.List<String> out = new java.util.ArrayList<>(Math.max(0, max));
        // A zero or negative budget yields an empty list, so the header is followed by the empty
        // line.
        if (max <= 0) return out;

        // Always the most RECENT thing he gave her — never score-crowded.
        String said = hisWords.isEmpty() ? "" : hisWords.get(hisWords.size() - 1);
        if (!said.isBlank()) {
            String fmt = VoiceLibrary.observed("said", lang);
            if (!fmt.isBlank()) {
                // The given words pass through her tier's warp.
                out.add(String.format(fmt, trimQuote(Warp.apply(said, tier, worldDay, lang))));
            }
        }

        // Starts at 1.0 so weights below 1 are not scaled up; e.g. weights 0.5 and 2.0 give
        // salience 0.25 and 1.0.
        double maxWeight = 1.0;
        for (Entry e : candidates) maxWeight = Math.max(maxWeight, e.weight());

        // Score each candidate, floor-filter, take the top-k.
        java.util.List<Entry> ranked = new java.util.ArrayList<>(candidates);
        final double norm = maxWeight;
        ranked.sort(java.util.Comparator.<Entry>comparingDouble(e -> -score(e, worldDay, input, lang, norm)));
        for (Entry e : ranked) {
            if (out.size() >= max) break;
            // The break is valid because the list was sorted by the same score, with unchanged
            // inputs.
            if (score(e, worldDay, input, lang, norm) < FLOOR) break; // sorted desc → rest are below too
            String line = VoiceLibrary.memoryLine(e.memoryId(), lang);
            if (line.isBlank()) continue;
            String fmt = VoiceLibrary.observed("entry", lang);
            // With a blank entry format the line is only indented and its day is not shown.
            out.add(fmt.isBlank() ? "  " + line : String.format(fmt, e.day(), line));
        }
        return out;
    }

    /**
     * 0.4 recency + 0.4 salience + 0.2 conversation relevance. Relevance is word overlap between
     * the memory line and {@code input}; with no input relevance contributes 0.
     */
    static double score(Entry e, long worldDay, String input, Tongue.Lang lang, double maxWeight) {
        // Days ahead of the current world day count as age zero, so recency never exceeds 1.
        double ageDays = Math.max(0, worldDay - e.day());
        // Decay 0.35 per day: one day scores about 0.70, two days about 0.50, which is the
        // half-life.
        double recency = Math.exp(-RECENCY_DECAY * ageDays);
        double salience = Math.min(1.0, e.weight() / maxWeight);
        double relevance = overlap(VoiceLibrary.memoryLine(e.memoryId(), lang), input);
        // Weights add to 1.0, so with no input the top score is 0.8.
        return 0.4 * recency + 0.4 * salience + 0.2 * relevance;
    }

    /** Fraction of the memory line's own content words that also appear in the live message. */
    private static double overlap(String memoryLine, String input) {
        if (memoryLine == null || memoryLine.isBlank() || input == null || input.isBlank()) {
            return 0.0;
        }
        java.util.List<String> memoryWords = Facts.contentWords(memoryLine);
        if (memoryWords.isEmpty()) return 0.0;
        java.util.List<String> inputWords = Facts.contentWords(input);
        int hit = 0;
        for (String w : memoryWords) {
            if (inputWords.contains(w)) hit++;
        }
        // Dividing by the memory line's own word count: a line with 4 content words, 2 of them in
        // the input, scores 0.5.
        return (double) hit / memoryWords.size();
    }

    private static String trimQuote(String s) {
        // one line, single quotes only, and capped so a pasted essay can't flood the prompt
        String t = s.trim().replace('\n', ' ').replace('"', '\'');
        // Over 90 characters it is cut at 90, trimmed, and an ellipsis is added.
        return t.length() <= 90 ? t : t.substring(0, 90).trim() + "…";
    }

    /** Lowercased, with null read as empty. */
    static String normalise(String s) {
        return s == null ? "" : s.toLowerCase(java.util.Locale.ROOT);
    }
}
