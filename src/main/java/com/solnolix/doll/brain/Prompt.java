package com.solnolix.doll.brain;

import com.solnolix.ai.AiConfig;
import com.solnolix.doll.ledger.Facts;
import com.solnolix.doll.ledger.Here;
import com.solnolix.doll.ledger.Ledger;
import com.solnolix.doll.ledger.Observed;
import com.solnolix.doll.ledger.Self;
import com.solnolix.doll.tongue.Tongue;
import com.solnolix.doll.voice.Voice;
import com.solnolix.doll.voice.VoiceLibrary;
import com.solnolix.util.EclipseLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The layered construction of her prompt.
 *
 * <p><b>The whole system prompt is capped at {@link #MAX_SYSTEM_TOKENS}.</b>
 * Over the budget, parts are shed in order: worked examples, then the second
 * self line, then observed memories down to two. A prompt that still does not
 * fit is logged, never silently cut.
 */
public final class Prompt {

    /** The system-prompt ceiling, in estimated tokens. */
    public static final int MAX_SYSTEM_TOKENS = 700;

    /** Rough token count: about four characters per token. */
    private static int tokens(String s) { return (s.length() + 3) / 4; }

    private Prompt() {}

    public enum Section { VOICE, OBSERVED, HERE, SELF, CONTRACT, EXAMPLES }

    /** The assembled turn: system prompt, user payload, history, the facts
     *  to check the reply against, and the selected observed lines. */
    public record Assembled(String system, String user, List<Turn> history,
                             Facts facts, List<String> observedLines) {}

    /** Build the system prompt within budget and the user-role payload. */
    public static Assembled assemble(Ask ask) {
        Tongue.Lang lang = ask.lang();
        boolean monster = ask.voice().monster();
        int observedMax = AiConfig.observedMax();
        int demos = 3;
        boolean selfSecondLine = true;

        String system = build(ask, lang, observedMax, demos, selfSecondLine);
        // Shedding order: examples first, then the self line, then observed memories.
        if (tokens(system) > MAX_SYSTEM_TOKENS) {
            // Each shedding step rebuilds the whole prompt and re-measures it.
            demos = 2;
            system = build(ask, lang, observedMax, demos, selfSecondLine);
        }
        if (tokens(system) > MAX_SYSTEM_TOKENS) {
            selfSecondLine = false;
            system = build(ask, lang, observedMax, demos, selfSecondLine);
        }
        // At least two observed memories are always kept, even over budget.
        while (tokens(system) > MAX_SYSTEM_TOKENS && observedMax > 2) {
            observedMax--;
            system = build(ask, lang, observedMax, demos, selfSecondLine);
        }
        if (tokens(system) > MAX_SYSTEM_TOKENS) {
            EclipseLog.warn(
                    "[voice] system prompt is {} tokens, over the {} budget — her card "
                            + "or her memory phrasings have grown; trim voice/card.json",
                    tokens(system), MAX_SYSTEM_TOKENS);
        }

        // The user payload is not counted against the system budget.
        String user = payload(ask, lang)
                + VoiceLibrary.directives().draw(AiConfig.directiveChance(), Here.askable(ask.mind().here()), lang, monster,
                    Verifier.lastEndedWithQuestion())
                // The language reminder rides on every turn.
                + Tongue.reminder(lang, monster);
        List<String> observedLines = Observed.select(ask.mind().candidates(),
                        ask.mind().hisWords(), ask.mind().worldDay(), ask.heard(), lang,
                        observedMax, ask.mind().tier());
        // Facts use the final observedMax, so checking matches what the prompt carried.
        return new Assembled(system, user, ask.history(),
                Ledger.facts(ask.mind(), ask.heard(), lang, observedMax), observedLines);
    }

    /**
     * The one system-prompt builder: voice card, observed memories, here,
     * self, the voice contract and worked examples, in that order.
     */
    private static String build(Ask ask, Tongue.Lang lang, int observedMax, int demos, boolean selfSecondLine) {
        StringBuilder sb = new StringBuilder(2400);
        put(sb, Section.VOICE, Voice.card(ask.voice()));
        put(sb, Section.OBSERVED, Observed.render(ask.mind().candidates(), ask.mind().hisWords(),
                ask.mind().himFacts(), ask.mind().worldDay(), ask.heard(), lang,
                observedMax, ask.mind().tier()));
        put(sb, Section.HERE, Here.render(ask.mind().here(), lang));
        put(sb, Section.SELF, Self.render(ask.mind().self(), lang, selfSecondLine, AiConfig.hebrewAddressLine()));
        put(sb, Section.CONTRACT, VoiceLibrary.contract(lang));
        put(sb, Section.EXAMPLES, Voice.examples(ask.heard(), lang, demos));
        return sb.toString();
    }

    private static void put(StringBuilder sb, Section section, String text) {
        if (text != null && !text.isBlank()) {
            // Sections are separated by a blank line; blank or null sections are skipped with no
            // gap.
            if (sb.length() > 0) sb.append('\n');
            sb.append(text.stripTrailing()).append('\n');
        }
    }

    /** The per-turn user-role payload: what he said, or the directive for the kind. */
    private static String payload(Ask ask, Tongue.Lang lang) {
        return switch (ask.kind()) {
            // A null heard becomes empty so the payload is never the string "null".
            case REPLY -> ask.heard() == null ? "" : ask.heard();
            case UNPROMPTED -> VoiceLibrary.directives().payload("unprompted", lang);
            // a prompt frame, then what she just saw.
            case SITUATION -> {
                String frame = VoiceLibrary.directives().payload("situation", lang);
                // A frame with a %s placeholder gets the situation inserted; otherwise it is
                // appended directly.
                yield frame.contains("%s")
                        ? frame.formatted(ask.situation())
                        : frame + ask.situation();
            }
            case AFTERTHOUGHT -> VoiceLibrary.directives().payload("afterthought", lang);
        };
    }

    /** Keeps the most recent turns within the configured turn count, then
     *  drops older turns once the newest ones pass 2000 characters. */
    public static List<Turn> trimHistory(List<Turn> history) {
        // The setting counts exchanges, two turns each; negative values keep no history.
        int maxTurns = Math.max(0, AiConfig.maxHistoryTurns()) * 2;
        List<Turn> out = new ArrayList<>(history);
        while (out.size() > maxTurns) out.remove(0);
        int chars = 0;
        for (int i = out.size() - 1; i >= 0; i--) {
            chars += out.get(i).text().length();
            // Example: newest turns of 1500 and 600 characters exceed 2000 at the second, so only
            // the newest is kept; a single newest turn over 2000 leaves nothing.
            if (chars > 2000) {
                out = new ArrayList<>(out.subList(i + 1, out.size()));
                break;
            }
        }
        return out;
    }

    /** The Gemini fold: the history as one labeled paragraph appended to the
     *  system prompt. Empty history, empty paragraph. */
    public static String historyFold(List<Turn> history, Tongue.Lang lang) {
        if (history == null || history.isEmpty()) return "";
        StringBuilder sb = new StringBuilder(VoiceLibrary.directives().payload("history_header", lang));
        String hers = VoiceLibrary.directives().payload("history_hers", lang);
        String his = VoiceLibrary.directives().payload("history_his", lang);
        for (Turn t : history) {
            // Each turn is labeled hers or his and quoted; quotes inside the text are not escaped.
            sb.append(' ').append(t.assistant() ? hers : his).append(" '").append(t.text()).append('\'');
        }
        return sb.toString();
    }
}
