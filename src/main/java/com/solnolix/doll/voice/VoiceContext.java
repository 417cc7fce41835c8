package com.solnolix.doll.voice;

import com.solnolix.doll.tongue.Tongue;

/**
 * Everything the voice deck renders against: the stage, whether the monster card is
 * used, the language, and the speaking tier.
 */
public record VoiceContext(int stage, boolean monster, Tongue.Lang lang, int tier) {

    /** Builds a context with the stage clamped to {@code 0..9} and the tier to {@code 0..3}. */
    public static VoiceContext of(int stage, boolean monster, Tongue.Lang lang, int tier) {
        // Out-of-range values are pulled to the nearest bound, so a stage of 12 becomes 9 and a
        // tier of -1 becomes 0. The record constructor itself does no clamping.
        return new VoiceContext(
                Math.max(0, Math.min(9, stage)), monster, lang,
                Math.max(0, Math.min(3, tier)));
    }
}
