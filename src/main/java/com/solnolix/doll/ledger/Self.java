package com.solnolix.doll.ledger;

import com.solnolix.client.ClientRelationshipState;
import com.solnolix.doll.tongue.Tongue;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Her self-board: a mood that drifts on its own every 10-40 minutes, turns worried when she
 * is hurt and clingy after a long quiet, plus the relationship pillars read as debug text.
 */
public final class Self {
    private Self() {}

    /** Her moods. */
    public enum Mood { SUNNY, QUIET, CLINGY, PRICKLY, WORRIED }

    /** Pillar slots in ClientRelationshipState. */
    private static final int TRUST = 1;
    private static final int CURIOSITY = 2;
    private static final int ATTACHMENT = 3;
    private static final int UNCERTAINTY = 4;

    private static volatile Mood mood = Mood.SUNNY;
    private static volatile long moodUntilMs = 0;
    /** Last time anything was said in either direction. 0 = not during this run. */
    private static volatile long lastTalkMs = 0;

    /** The current mood. */
    public static Mood mood() { return mood; }

    /** Marks an exchange. Resets the lonely clock. */
    public static void notedExchange() { lastTalkMs = System.currentTimeMillis(); }

    /** Clears the lonely clock and the mood. */
    public static void reset() {
        lastTalkMs = 0;
        moodUntilMs = 0;
        mood = Mood.SUNNY;
    }

    /** A composed mood read. */
    public record State(Mood mood, long daysKnown, long minutesSinceTalk, int stage) {}

    /** Ticks the mood from what is perceived here and captures the current state.
     * minutesSinceTalk is -1 when nothing was said this run. */
    public static State capture(Here.Perception here) {
        // Minutes are whole and rounded down, so 59 seconds since the last exchange reads as 0,
        // not -1; -1 only means no exchange this run.
        long since = lastTalkMs > 0 ? (System.currentTimeMillis() - lastTalkMs) / 60_000L : -1;
        // The perception flags are read by value as they stand; night and hurt come from the bits
        // given to is().
        moodTick(here.is(Here.DEEP_NIGHT), here.is(Here.HURT), since);
        return new State(mood, ClientRelationshipState.daysKnown(), since, ClientRelationshipState.stageOrdinal());
    }

    /** Renders the self-board from authored wording (VoiceLibrary): header, mood line,
     * the days known when secondLine is set, and the Hebrew address on Hebrew turns. */
    public static String render(State s, Tongue.Lang lang, boolean secondLine, String hebrewAddress) {
        StringBuilder sb = new StringBuilder(com.solnolix.doll.voice.VoiceLibrary.observed("self_header", lang));
        sb.append("\n  ").append(com.solnolix.doll.voice.VoiceLibrary.moodLine(s.mood().name(), lang));
        if (secondLine) {
            String fmt = com.solnolix.doll.voice.VoiceLibrary.observed(
                    s.daysKnown() == 1 ? "days_known_one" : "days_known", lang);
            // A blank format from the library drops the line rather than printing an empty row.
            if (!fmt.isBlank()) sb.append("\n  ").append(String.format(fmt, s.daysKnown()));
        }
        if (lang == Tongue.Lang.HE && hebrewAddress != null && !hebrewAddress.isBlank()) {
            sb.append("\n  ").append(hebrewAddress);
        }
        return sb.append('\n').toString();
    }

    /** Tick the mood: redraw it when it has run out, then react to a hit or a long quiet. */
    private static void moodTick(boolean night, boolean hurt, long sinceTalkMin) {
        long now = System.currentTimeMillis();
        ThreadLocalRandom r = ThreadLocalRandom.current();
        if (moodUntilMs == 0 || now >= moodUntilMs) {
            Mood[] all = Mood.values();
            // At night QUIET has a 45 in 100 chance up front, and the uniform draw can give QUIET
            // as well, so night QUIET lands about 45% + 55%/5 = 56% of the time.
            mood = (night && r.nextInt(100) < 45) ? Mood.QUIET : all[r.nextInt(all.length)];
            // nextLong(31) gives 0..30, so a drawn mood holds for 10 to 40 whole minutes.
            moodUntilMs = now + (10 + r.nextLong(31)) * 60_000L;
        }
        // Hurt is checked before the quiet, so a hit always wins over clinginess and turns a
        // CLINGY mood WORRIED.
        if (hurt && mood != Mood.WORRIED) {
            mood = Mood.WORRIED;
            // Max keeps a longer remaining draw; a reaction only ever stretches the hold to at
            // least 10 minutes.
            moodUntilMs = Math.max(moodUntilMs, now + 10 * 60_000L);
        } else if (sinceTalkMin > 45 && mood != Mood.WORRIED && mood != Mood.CLINGY) {
            mood = Mood.CLINGY;
            moodUntilMs = Math.max(moodUntilMs, now + 10 * 60_000L);
        }
    }

    /** Whether the night is ready for the given display agitation: always at 300 and up,
     * held back by high trust below 150, otherwise once tier 2 or stage 6 is reached. */
    public static boolean nightReady(int displayAgitation) {
        // At 300 and up nothing else is consulted, not even trust.
        if (displayAgitation >= 300) return true;
        // high trust holds it back while agitation is low
        if (ClientRelationshipState.pillar(TRUST) >= 70 && displayAgitation < 150) return false;
        // Between 150 and 299, or with trust under 70, readiness rests on tier or stage alone.
        return ClientRelationshipState.tier() >= 2 || ClientRelationshipState.stageOrdinal() >= 6;
    }

    /** Read the four pillars as a short debug line. */
    public static String debugPillars() {
        return String.format("trust=%.0f curiosity=%.0f attachment=%.0f uncertainty=%.0f",
                ClientRelationshipState.pillar(TRUST), ClientRelationshipState.pillar(CURIOSITY),
                ClientRelationshipState.pillar(ATTACHMENT), ClientRelationshipState.pillar(UNCERTAINTY));
    }
}
