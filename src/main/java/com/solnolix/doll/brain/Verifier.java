package com.solnolix.doll.brain;

import com.solnolix.ai.AiConfig;
import com.solnolix.doll.ledger.Facts;
import com.solnolix.doll.tongue.Tongue;
import com.solnolix.doll.voice.VoiceLibrary;
import com.solnolix.util.EclipseLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * Does the reply hold up, and what of it is worth keeping?
 *
 * <p>Every reply is audited, and sentences are judged one by one: a
 * sentence about the player must be a question or be licensed by
 * {@link Facts}, or it is dropped. The first dropped sentence is reported
 * as a {@link Verdict#suspect()} phrase, which the convert rung re-renders
 * in the doll's own voice.
 */
public final class Verifier {

    public enum Flaw {
        /** A prompt block label or injected line leaked into the reply. */
        BLOCK_NAME,
        /** Third person where the doll speaks as herself. */
        THIRD_PERSON,
        /** The reply is not clean for the language's script. */
        SCRIPT,
        /** Assistant register: one of the language's antipattern terms. */
        ASSISTANT_TELL,
        /** The reply repeats one of her own recent lines. */
        REPEAT,
        /** A sentence about the player that the ledger doesn't license. */
        UNGROUNDED
    }

    /**
     * The outcome of an audit.
     *
     * @param kept the sentences that survived, in order, as one line
     * @param flaws everything that was found, fatal or not
     * @param suspect the first ungrounded sentence whole, or "" when there was none
     * @param playerSubject sentences addressing the player
     * @param herSubject sentences owning the doll's own state
     */
    public record Verdict(String kept,
                          List<Flaw> flaws,
                          String suspect,
                          int playerSubject,
                          int herSubject) {

        /** True when the reply can be spoken exactly as it came. */
        public boolean clean() {
            // Any flaw at all, including the non-fatal ASSISTANT_TELL or UNGROUNDED, makes a reply
            // unclean.
            return flaws.isEmpty();
        }

        /** True when not even the kept part of the reply may be used. */
        public boolean fatal() {
            // UNGROUNDED and ASSISTANT_TELL are left out, so those replies can still be salvaged;
            // Repair refuses to demote an assistant tell on its own.
            return flaws.contains(Flaw.BLOCK_NAME)
                    || flaws.contains(Flaw.THIRD_PERSON)
                    || flaws.contains(Flaw.SCRIPT)
                    || flaws.contains(Flaw.REPEAT);
        }
    }

    /** Block labels as the model sometimes leaks them into output. */
    private static final Pattern BLOCK_NAMES = Pattern.compile(
            "\\b(OBSERVED|HERE|SELF|CONTRACT|EXAMPLES)\\b");

    /** Words from the prompt's injected lines that must never be recited back. */
    private static final String[] INJECTED_ADDRESS = {"השחקן", "בלשון"};

    /** Third-person reference to the player in an English line. */
    private static final Pattern THIRD_PERSON = Pattern.compile(
            "(?i)(^|[^\\p{L}])(he|him|his|the player)([^\\p{L}]|$)");

    /** A sentence that opens with the doll owning itself. */
    private static final Pattern DOLL_SUBJECT = Pattern.compile(
            "(?iU)^\\W*(i|i'm|i am|i've|my|me|mine|אני|שלי|לי|אותי)\\b");

    /**
     * A sentence addressing the player anywhere in it. Such a sentence is
     * kept only if it is a question or the ledger licenses it, see
     * {@link #check(String, Facts, Tongue.Lang)}. The bare Hebrew את counts
     * only as the sentence's first word: elsewhere it is also the direct-object
     * marker in her own sentences.
     */
    private static final Pattern PLAYER_SUBJECT = Pattern.compile(
            "(?i)(^|[^\\p{L}])(you|your|you're|you've|yours"
                    + "|אתה|^[^\\p{L}]*את|שלך|לך|אותך)([^\\p{L}]|$)");

    /** A sentence that opens as a question or a request to the player. */
    private static final Pattern INTERROGATIVE = Pattern.compile(
            "(?iU)^\\W*(do|did|does|are|is|was|were|can|could|will|would"
                    + "|have|has|shall|should|may"
                    + "|what|why|how|when|where|who|which"
                    + "|tell|show|say"
                    + "|מה|האם|למה|איך|מתי|איפה|מי|כמה"
                    + "|ספר|תספר|תראה|תגיד)\\b");

    /* Previous lines, for repeat detection. Compared whole, ignoring case. */
    private static volatile String lastLine = "";
    /**
     * Only the two most recent delivered lines are remembered; a repeat of anything older passes.
     */
    private static volatile String previousLine = "";

    private Verifier() {
    }

    /** Forget the conversation; repeat detection starts fresh. */
    public static void reset() {
        lastLine = "";
        previousLine = "";
    }

    /** Record a line the doll delivered. */
    public static void remember(String line) {
        previousLine = lastLine;
        // A null line is stored as "", so the comparisons in check never see null.
        lastLine = line == null ? "" : line;
    }

    /** True when the doll's latest line ended in a question. */
    public static boolean lastEndedWithQuestion() {
        // Trailing whitespace is ignored, so "Why? " counts as ending in a question.
        return lastLine.trim().endsWith("?");
    }

    /**
     * Audit a reply against the ledger, keeping as much of it as holds up.
     *
     * @param reply the reply to audit
     * @param facts the ledger licensing sentences about the player
     * @param lang the language the reply should be in
     */
    public static Verdict check(String reply, Facts facts, Tongue.Lang lang) {
        List<Flaw> flaws = new ArrayList<>();
        if (reply == null || reply.isBlank()) {
            // A blank reply yields an empty, flawless verdict: clean() is true even though nothing
            // is kept.
            return new Verdict("", List.of(), "", 0, 0);
        }
        if (!AiConfig.verifyEnabled()) {
            // With verification switched off, the reply is kept whole and reported clean, skipping
            // even repeat detection.
            return new Verdict(reply, List.of(), "", 0, 0);
        }

        if (BLOCK_NAMES.matcher(reply).find()
                || reply.contains("תחת OBSERVED") // a recited rule, not a speech address
                || recitedAddressLine(reply)) {
            flaws.add(Flaw.BLOCK_NAME);
        }
        if (THIRD_PERSON.matcher(reply).find()) {
            flaws.add(Flaw.THIRD_PERSON);
        }
        if (!Tongue.scriptClean(reply, lang)) {
            flaws.add(Flaw.SCRIPT);
        }
        // The whole reply is compared, not each sentence, so a repeat with one word changed
        // passes.
        if (reply.equalsIgnoreCase(lastLine) || reply.equalsIgnoreCase(previousLine)) {
            flaws.add(Flaw.REPEAT);
        }

        // assistant register, as data: the antipattern list says what counts
        if (assistantTell(reply, lang)) {
            flaws.add(Flaw.ASSISTANT_TELL);
        }

        StringBuilder kept = new StringBuilder();
        String suspect = "";
        int playerSubject = 0;
        int herSubject = 0;
        // A sentence that names the player is counted as his even when it also opens with her own
        // subject.
        for (String clause : Sanitize.sentences(reply)) {
            boolean hers = DOLL_SUBJECT.matcher(clause).find();
            boolean his = PLAYER_SUBJECT.matcher(clause).find();
            if (hers && !his) {
                herSubject++;
            } else if (his) {
                playerSubject++;
            }

            // her own state is her own: nothing to check it against; statements
            // about the player must be a question or be licensed by the ledger
            // (a sentence that owns her own state cannot slip through by naming him too).
            if (hers && !his) {
                append(kept, clause);
            } else if (!his) {
                append(kept, clause);
            } else if (INTERROGATIVE.matcher(clause).find()) {
                // a question to the player asserts nothing about him
                append(kept, clause);
            } else if (facts.licenses(clause)) {
                append(kept, clause);
            } else {
                // Only the first unlicensed sentence becomes the suspect; later ones are dropped
                // silently.
                if (suspect.isEmpty()) {
                    suspect = clause;
                }
                if (!flaws.contains(Flaw.UNGROUNDED)) {
                    flaws.add(Flaw.UNGROUNDED);
                }
            }
        }
        // The flaw list is copied to an unmodifiable list, so a verdict cannot be altered after it
        // is returned.
        return new Verdict(kept.toString().trim(), List.copyOf(flaws), suspect, playerSubject, herSubject);
    }

    private static void append(StringBuilder sb, String clause) {
        if (sb.length() > 0) {
            sb.append(' ');
        }
        sb.append(clause);
    }

    /** The doll reciting words from the prompt's injected address lines instead of speaking. */
    private static boolean recitedAddressLine(String reply) {
        for (String s : INJECTED_ADDRESS) {
            if (reply.contains(s)) {
                return true;
            }
        }
        return false;
    }

    /** True when the reply contains any non-blank antipattern term of the language. */
    private static boolean assistantTell(String reply, Tongue.Lang lang) {
        // Lower-casing uses the root locale so the result does not depend on the machine's default
        // locale; antipattern terms are matched against this lowered text.
        String low = reply.toLowerCase(Locale.ROOT);
        for (String bad : VoiceLibrary.antipatterns(lang)) {
            if (bad.isBlank()) {
                continue;
            }
            if (containsTerm(low, bad)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Term containment at a word start. An English term must follow a
     * non-letter; a Hebrew term must follow a non-Hebrew character or one
     * of the Hebrew prefix letters, and must be followed by a non-Hebrew
     * character.
     */
    private static boolean containsTerm(String low, String term) {
        boolean hebrew = false;
        for (int i = 0; i < term.length(); i++) {
            char c = term.charAt(i);
            // One character in the Hebrew block is enough to apply the Hebrew boundary rules to
            // the whole term.
            if (c >= 0x590 && c <= 0x5FF) {
                hebrew = true;
                break;
            }
        }
        for (int from = 0; ; ) {
            int at = low.indexOf(term, from);
            if (at < 0) {
                return false;
            }
            // The start and end of the text count as a space, so a term at either edge passes the
            // boundary checks.
            char before = at == 0 ? ' ' : low.charAt(at - 1);
            int end = at + term.length();
            char after = end >= low.length() ? ' ' : low.charAt(end);
            if (hebrew) {
                boolean beforeOk = !isHebrew(before)
                        || "ובהלכמש".indexOf(before) >= 0;
                if (beforeOk && !isHebrew(after)) {
                    return true;
                }
            } else if (!Character.isLetter(before)) {
                return true;
            }
            // Searching again from the next position finds a later occurrence with a valid
            // boundary after an earlier one fails.
            from = at + 1;
        }
    }

    private static boolean isHebrew(char c) {
        return c >= 0x590 && c <= 0x5FF;
    }

    /* Running counts of sentences addressing the player versus owning her own state. */
    private static final AtomicInteger ABOUT_HIM = new AtomicInteger();
    private static final AtomicInteger ABOUT_HER = new AtomicInteger();

    /** Add a verdict's counts to the totals, and log them in dev mode. */
    public static void logRatio(Verdict verdict, String reply) {
        // The totals grow whether or not dev mode is on; only the log line depends on it.
        ABOUT_HIM.addAndGet(verdict.playerSubject());
        ABOUT_HER.addAndGet(verdict.herSubject());
        if (!EclipseLog.devMode()) {
            return;
        }
        EclipseLog.mind("[voice] 2nd-person {}:{} flaws={} '{}'",
                verdict.playerSubject(), verdict.herSubject(), verdict.flaws(), reply);
    }

    /** Sentences counted so far that addressed the player. */
    public static int sentencesAboutHim() {
        return ABOUT_HIM.get();
    }

    /**
     * Sentences counted so far that owned the doll's own state and did not name the player.
     */
    public static int sentencesAboutHer() {
        return ABOUT_HER.get();
    }
}
