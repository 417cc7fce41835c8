package com.solnolix.doll.brain;

import com.solnolix.doll.ledger.Ledger;
import com.solnolix.doll.tongue.Tongue;
import com.solnolix.doll.voice.VoiceContext;

import java.util.List;

/**
 * One thing somebody wants her to say. The kind picks the payload line;
 * everything else goes through the same path.
 */
public record Ask(
        Kind kind,
        String heard,                 // what she just heard (reply kind); empty otherwise
        Ledger.Snapshot mind,
        VoiceContext voice,
        Tongue.Lang lang,
        List<Turn> history,           // the conversation so far
        String situation             // what she just saw; empty unless a situation
) {
    /**
     * REPLY and AFTERTHOUGHT carry the heard text, SITUATION carries the situation, UNPROMPTED
     * carries neither.
     */
    public enum Kind { REPLY, UNPROMPTED, SITUATION, AFTERTHOUGHT }

    public static Ask reply(String heard, Ledger.Snapshot mind, VoiceContext voice,
                            Tongue.Lang lang, List<Turn> history) {
        return new Ask(Kind.REPLY, heard, mind, voice, lang, history, "");
    }

    public static Ask unprompted(Ledger.Snapshot mind, VoiceContext voice, Tongue.Lang lang) {
        // Unprompted and situation asks start with no history.
        return new Ask(Kind.UNPROMPTED, "", mind, voice, lang, List.of(), "");
    }

    /** A remark about what she just saw. */
    public static Ask situation(String situation, Ledger.Snapshot mind, VoiceContext voice, Tongue.Lang lang) {
        return new Ask(Kind.SITUATION, "", mind, voice, lang, List.of(), situation);
    }

    /** One thought that arrived after she had already answered. */
    public static Ask afterthought(String lastHeard, Ledger.Snapshot mind, VoiceContext voice,
                                   Tongue.Lang lang, List<Turn> history) {
        // The last heard words travel in the heard slot, so the prompt can refer back to them.
        return new Ask(Kind.AFTERTHOUGHT, lastHeard, mind, voice, lang, history, "");
    }
}
