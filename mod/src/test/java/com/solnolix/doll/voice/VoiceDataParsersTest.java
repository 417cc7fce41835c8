/*
 * Parses voice data from JSON text and checks how each parsed object answers. A Move matches chat
 * by per-language triggers and draws one of its line groups. A VoiceCard fills its STAGE_LINE
 * placeholder from stage_lines. A DirectiveDeck picks a situational or generic order and sets it
 * in its wrapper. Tongue reads a turn's language from its script.
 */
package com.solnolix.doll.voice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solnolix.doll.tongue.Tongue;

import java.util.List;

import org.junit.Test;

public class VoiceDataParsersTest {

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @Test
    public void moveMatchesItsTriggerAndDrawsFromItsTongueOrEnglish() {
        Move m = Move.from("hello", json("{\"triggers\":{\"en\":[\"Hello\"]},"
                + "\"en\":[[\"hi there\",\"she waves\"],[\"short\"]]}"));
        // The trigger is found inside a longer line even though its case differs from the chat.
        assertTrue(m.matches("well, hello you", Tongue.Lang.EN));
        assertFalse(m.matches("shalom", Tongue.Lang.EN));
        // There are no HE lines, so the draw falls back to English and returns a whole group as an
        // array.
        assertArrayEquals(new String[] {"hi there", "she waves"}, m.draw(Tongue.Lang.HE));
        // A move with no lines at all draws null.
        assertNull(Move.from("none", json("{}")).draw(Tongue.Lang.EN));
    }

    @Test
    public void cardSplicesTheLineOfItsStage() {
        VoiceCard c = VoiceCard.from(json("{\"body\":\"I am {STAGE_LINE}.\",\"stage_lines\":["
                + "{\"max_stage\":2,\"text\":\"new\"},{\"max_stage\":5,\"text\":\"close\"}]}"));
        // Each stage_lines entry covers stages up to its max_stage. Stage 1 is within 2 and gives
        // new; stage 3 is past 2 but within 5 and gives close.
        assertEquals("I am new.", c.render(1));
        assertEquals("I am close.", c.render(3));
        // Stage 9 is past every max_stage and still gets the last entry.
        assertEquals("I am close.", c.render(9));
    }

    @Test
    public void directivesPreferLiveSituationsAndSkipDocKeys() {
        DirectiveDeck d = DirectiveDeck.from(json("{"
                + "\"generic\":[{\"en\":\"generic order\"}],"
                + "\"situational\":{\"__doc\":{\"en\":\"x\"},\"terrain_stone\":{\"en\":\"dig\"}},"
                + "\"wrapper\":{\"en\":\"[%s]\"},\"payloads\":{\"home\":{\"en\":\"go home\"}}}"));
        // A live situation that has its own entry wins over the generic list, and its text fills
        // the wrapper's %s.
        assertEquals("[dig]", d.draw(100, List.of("terrain_stone"), Tongue.Lang.EN, false, false));
        // The __doc key is not used as a situation, so the generic order is drawn instead.
        assertEquals("[generic order]", d.draw(100, List.of("__doc"), Tongue.Lang.EN, false, false));
        // With the first flag true the draw is empty, even though a generic order exists.
        assertEquals("", d.draw(100, List.of(), Tongue.Lang.EN, true, false));
        // Payloads come back bare, without the wrapper.
        assertEquals("go home", d.payload("home", Tongue.Lang.EN));
    }

    @Test
    public void theTurnsLanguageIsReadOffItsScript() {
        // Mixed text that holds HE script is read as HE.
        assertEquals(Tongue.Lang.HE, Tongue.of("hello \u05e9\u05dc\u05d5\u05dd"));
        assertEquals(Tongue.Lang.EN, Tongue.of("hello"));
        // scriptClean rejects Latin letters in an HE turn but lets the punctuation through.
        assertFalse(Tongue.scriptClean("\u05e9\u05dc\u05d5\u05dd ok", Tongue.Lang.HE));
        assertTrue(Tongue.scriptClean("\u05e9\u05dc\u05d5\u05dd!", Tongue.Lang.HE));
    }
}
