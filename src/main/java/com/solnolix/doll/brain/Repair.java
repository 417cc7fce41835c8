package com.solnolix.doll.brain;

import com.solnolix.doll.ledger.Facts;
import com.solnolix.doll.tongue.Tongue;
import com.solnolix.doll.voice.Fallbacks;
import com.solnolix.doll.voice.VoiceLibrary;
import com.solnolix.util.EclipseLog;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * What happens when the reply can't be spoken as it came.
 *
 * <p>It cascades:
 *
 *<ol>
 *   <li><b>Demote</b>: the verifier salvaged the clean part; use it.</li>
 * <li><b>Convert</b>: one more turn that re-renders the suspect phrase
 *         in the doll's own voice.</li>
 *   <li><b>Authored</b>: one of the doll's own lines for this situation.</li>
 *   <li><b>Silence</b>: nothing was worth saying, spoken as an ellipsis.</li>
 * </ol>
 */
public final class Repair {

    private Repair() {
    }

    /**
     * The cascade for one failed reply.
     *
     * @param ask the request being answered
     * @param assembled the assembled prompt, reused for the convert turn
     * @param raw the reply as it came, before any cleaning
     * @param verdict what the verifier did to it
     * @return the best the doll can actually say
     */
    public static Reply run(Ask ask, Prompt.Assembled assembled, String raw, Verifier.Verdict verdict) {
        // The demote branch is empty on purpose: a fatal verdict, an empty salvage or an assistant
        // tell all fall through to convert instead of returning.
        Tongue.Lang lang = ask.lang();

        // demote: salvage the clean sentences
        if (verdict.fatal() || verdict.kept().isBlank() || verdict.flaws().contains(Verifier.Flaw.ASSISTANT_TELL)) {
            // an assistant tell is not demotable
        } else {
            EclipseLog.mind("[voice] repair: demoted to '{}'", verdict.kept());
            return Reply.of(verdict.kept(), Reply.Source.DEMOTED);
        }

        // convert: take the suspect phrase, or the first extracted claim the facts don't license
        String phrase = verdict.suspect();
        // Only when the verifier named no suspect, the raw reply's extracted claims are scanned;
        // the first one the ledger does not license becomes the phrase.
        if (phrase.isBlank() && !raw.isBlank()) {
            for (String claimed : Backends.extract(raw)) {
                if (!assembled.facts().licenses(claimed)) {
                    phrase = claimed;
                    break;
                }
            }
        }
        if (!phrase.isBlank()) {
            // A blank convert directive for this language skips the second turn entirely and goes
            // straight to an authored line.
            String order = VoiceLibrary.directives().payload("convert", lang);
            if (!order.isBlank()) {
                // The directive is formatted only if it has a %s slot, so a directive without one
                // is appended as is and never throws on format.
                String user = assembled.user() + (order.contains("%s") ? String.format(order, shorten(phrase)) : order) + Tongue.reminder(lang, ask.voice().monster());
                try {
                    // The second turn reuses the original system text, history, facts and observed
                    // lines; only the user text changes.
                    String second = Sanitize.clean(Backends.chat(new Prompt.Assembled(assembled.system(), user, assembled.history(), assembled.facts(), assembled.observedLines()), ask.kind(), lang));
                    Verifier.Verdict again = Verifier.check(second, assembled.facts(), lang);
                    if (!second.isBlank() && again.clean()) {
                        EclipseLog.mind("[voice] repair: converted '{}' -> '{}'", shorten(phrase), second);
                        return Reply.of(second, Reply.Source.CONVERTED);
                    }
                    // A second reply that is not clean but still has a usable salvage is kept as
                    // CONVERTED rather than dropped to an authored line, unless it is an assistant
                    // tell, which is not demotable.
                    if (!again.fatal() && !again.kept().isBlank()
                            && !again.flaws().contains(Verifier.Flaw.ASSISTANT_TELL)) {
                        return Reply.of(again.kept(), Reply.Source.CONVERTED);
                    }
                } catch (Exception e) {
                    EclipseLog.mind("[voice] repair: convert failed ({})", String.valueOf(e));
                }
            }
        }

        // authored: one of the doll's own lines for this situation
        return authored(ask, beatFor(ask));
    }

    /**
     * A line from the floor for this beat, falling back to the
     * nothing-to-say beat and then to silence.
     */
    public static Reply authored(Ask ask, Fallbacks.Beat beat) {
        // The nothing-to-say beat is tried only when the requested beat yields no line; silence is
        // the last resort and is always returned as a Reply, never empty.
        return Fallbacks.pick(beat, ask.voice(), ask.mind()::hasMemory)
                .map(line -> Reply.of(line, Reply.Source.AUTHORED))
                .orElseGet(() -> Fallbacks.pick(Fallbacks.Beat.NOTHING_TO_SAY, ask.voice(), ask.mind()::hasMemory)
                        .map(line -> Reply.of(line, Reply.Source.AUTHORED))
                        .orElseGet(Reply::silence));
    }

    /**
     * The fallback beat for a request: the monster beat when the voice is a
     * monster, otherwise one chosen by the kind of request.
     */
    static Fallbacks.Beat beatFor(Ask ask) {
        // The switch has no default, so a new request kind must be given a beat here before it
        // compiles.
        return switch (ask.kind()) {
            case REPLY, AFTERTHOUGHT -> ask.voice().monster() ? Fallbacks.Beat.MONSTER : Fallbacks.Beat.NO_BRAIN;
            case UNPROMPTED -> ask.voice().monster() ? Fallbacks.Beat.MONSTER : Fallbacks.Beat.UNPROMPTED;
            case SITUATION -> Fallbacks.Beat.IDLE;
        };
    }

    /** At most the first six words, without trailing punctuation. */
    private static String shorten(String phrase) {
        // Trailing runs of . ! ? and … are stripped before counting, e.g. "you lied to me
        // again..." becomes "you lied to me again", five words, kept whole.
        String t = phrase.trim().replaceAll("[.!?…]+$", "");
        String[] words = t.split("\\s+");
        // Joining with single spaces collapses any runs of whitespace in the first six words.
        return words.length <= 6 ? t : String.join(" ", Arrays.copyOfRange(words, 0, 6));
    }
}
