package com.solnolix.doll.voice;

import com.solnolix.doll.tongue.Tongue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds the HIM/YOU example pair deck for one incoming line.
 */
public final class MoveDeck {

    /**
     * Default example count used by the two-argument render; callers of the three-argument form
     * may pass any count.
     */
    public static final int DEMOS = 3;

    private MoveDeck() {}

    /**
     * The rendered example deck for the line just heard. The first {@link Move}
     * matching {@code heard} is placed first as the lead demo; the other moves fill
     * the remaining slots in shuffled order. Empty string if no moves are loaded or
     * no chosen move draws a usable exchange.
     */
    public static String render(String heard, Tongue.Lang lang, int demos) {
        List<Move> all = VoiceLibrary.moves();
        if (all.isEmpty()) {
            return "";
        }
        List<Move> pool = new ArrayList<>(all);
        List<Move> chosen = new ArrayList<>(Math.max(demos, 0));

        // Lead demo: first move that matches the heard line.
        for (Move m : pool) {
            if (m.matches(heard, lang)) {
                chosen.add(m);
                break;
            }
        }
        // Removes the lead so the shuffle cannot pick it a second time. If no move matched,
        // nothing is removed and every slot is filled at random.
        pool.removeAll(chosen);
        Collections.shuffle(pool);
        for (Move m : pool) {
            // With demos of zero or less, only the lead (if any) is kept, so the deck can still
            // hold one pair.
            if (chosen.size() >= demos) {
                break;
            }
            chosen.add(m);
        }

        StringBuilder sb = new StringBuilder();
        for (Move m : chosen) {
            String[] pair = m.draw(lang);
            // A move that cannot produce a pair for this language is dropped without a
            // replacement, so the deck may hold fewer than the requested count.
            if (pair == null) {
                continue;
            }
            sb.append("<START>\n")
                    .append("HIM: ").append(pair[0]).append('\n')
                    .append("YOU: ").append(pair[1]).append('\n');
        }
        return sb.toString();
    }

    /** {@link #render(String, Tongue.Lang, int)} at the default demo count. */
    public static String render(String heard, Tongue.Lang lang) {
        return render(heard, lang, DEMOS);
    }
}
