package com.solnolix.doll.voice;

import com.solnolix.doll.tongue.Tongue;

/**
 * The public entry point into the hand-written voice. {@link #card} renders the identity
 * card for the stage, with the matching stage line substituted into the body;
 * {@link #examples} renders the example pair deck for one incoming line.
 */
public final class Voice {

    private Voice() {}

    /** The rendered identity card (normal or monster) with the stage line spliced in. */
    public static String card(VoiceContext ctx) {
        return VoiceLibrary.card(ctx.monster()).render(ctx.stage());
    }

    /** Rendered example pairs for the line just heard; the lead demo matches it. */
    public static String examples(String heard, Tongue.Lang lang, int demos) {
        // The lead demo's line comes first; the rest are in shuffled order and so differ on each
        // call.
        return MoveDeck.render(heard, lang, demos);
    }
}
