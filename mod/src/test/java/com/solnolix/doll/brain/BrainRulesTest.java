/*
 * Tests the doll's reply pipeline one piece at a time. Sanitize turns model text into one clean
 * line and splits it into sentences, and trimQuestionChain stops questions from stacking. Verifier
 * judges each sentence against the player's facts, the lines she has said and the turn's language.
 * Verifier keeps state across calls: the tests call reset before checking, and remember feeds its
 * repeat check. The last test starts a local AI server, points the client config at it, loads the
 * voice library and runs Repair on an invented claim.
 */
package com.solnolix.doll.brain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solnolix.ai.AiConfig;
import com.solnolix.doll.ledger.Facts;
import com.solnolix.doll.ledger.Ledger;
import com.solnolix.doll.tongue.Tongue;
import com.solnolix.doll.voice.VoiceContext;
import com.solnolix.doll.voice.VoiceLibrary;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.packs.resources.ClasspathResourceManager;

import org.junit.Test;

public class BrainRulesTest {

    @Test
    public void sanitizeMakesOneLineWithoutQuotesBracketsOrLabel() {
        // The outer quotes, the speaker label, the asterisks and the bracketed direction are
        // removed, and the newline is joined into one line.
        assertEquals("I saw you. Stay.", Sanitize.clean("\"Doll: I *saw* you.\n[whispers] Stay.\""));
        assertEquals(List.of("Hello?", "I am here.", "Stay!"), Sanitize.sentences(" Hello? I am here.  Stay! "));
    }

    @Test
    public void questionsDoNotChain() {
        // With the flag false, only the second question of the run is cut; the first question and
        // the statement after it stay.
        assertEquals("Where were you? I waited.", Sanitize.trimQuestionChain("Where were you? Why? I waited.", false));
        // With the flag true, a question is dropped when a statement is left. When the reply is
        // only questions, as in the next line, the first question is kept.
        assertEquals("I waited.", Sanitize.trimQuestionChain("Where were you? I waited.", true));
        assertEquals("Where were you?", Sanitize.trimQuestionChain("Where were you? Why?", true));
    }

    @Test
    public void verifierKeepsHerOwnLinesQuestionsAndLicensedClaimsOnly() {
        Verifier.reset();
        // One fact is licensed here; a claim about the player passes only when it matches that
        // fact.
        Facts facts = Facts.of(List.of("You built a house by the river."), "", List.of());
        Verifier.Verdict plain = Verifier.check("I like the dark. Did you sleep?", facts, Tongue.Lang.EN);
        assertTrue(plain.clean());
        Verifier.Verdict grounded = Verifier.check("You built a house by the river.", facts, Tongue.Lang.EN);
        assertTrue(grounded.clean());
        // The dragon claim has no fact behind it. That sentence alone is flagged UNGROUNDED, kept
        // holds the rest, and the verdict is not fatal.
        Verifier.Verdict invented = Verifier.check("I am small. You killed a dragon.", facts, Tongue.Lang.EN);
        assertTrue(invented.flaws().contains(Verifier.Flaw.UNGROUNDED));
        assertEquals("I am small.", invented.kept());
        assertFalse(invented.fatal());

        Verifier.Verdict hebrew = Verifier.check("\u05d0\u05e0\u05d9 \u05db\u05d0\u05df. \u05de\u05d4 \u05d0\u05ea\u05d4 \u05e2\u05d5\u05e9\u05d4?",
                facts, Tongue.Lang.HE);
        assertTrue(hebrew.flaws().toString(), hebrew.clean());
        assertEquals(1, hebrew.herSubject());

        // Once a line is recorded, checking the same line again flags it REPEAT.
        Verifier.remember("I am small.");
        assertTrue(Verifier.check("I am small.", facts, Tongue.Lang.EN).flaws().contains(Verifier.Flaw.REPEAT));
        // Latin-script text in an HE turn is flagged SCRIPT.
        assertTrue(Verifier.check("Hello there", facts, Tongue.Lang.HE).flaws().contains(Verifier.Flaw.SCRIPT));
    }

    @Test
    public void herHebrewSentenceWithTheObjectMarkerIsHers() {
        // Reset so that lines remembered by other tests do not affect this verdict.
        Verifier.reset();
        Verifier.Verdict v = Verifier.check("\u05d0\u05e0\u05d9 \u05e9\u05d5\u05de\u05e8\u05ea \u05d0\u05ea \u05d6\u05d4.",
                Facts.of(List.of(), "", List.of()), Tongue.Lang.HE);
        assertTrue(v.flaws().toString(), v.clean());
        assertEquals(1, v.herSubject());
        // Opening her sentence, the same word is "you" (to a girl).
        Verifier.Verdict w = Verifier.check("\u05d0\u05ea \u05d2\u05e8\u05d4 \u05dc\u05d9\u05d3 \u05d4\u05d9\u05dd.", Facts.of(List.of(), "", List.of()), Tongue.Lang.HE);
        assertEquals(1, w.playerSubject());
    }

    @Test
    public void aSecondTurnWithAnAssistantTellIsNotSalvaged() throws Exception {
        // The port written into the config below is the one the started server reports.
        services.AiServer server = services.AiServer.start(0);
        try {
            Path config = Files.createTempDirectory("cfg").resolve("solnolix-client.toml");
            Files.writeString(config, "[local]\nollamaUrl = \"http://127.0.0.1:" + server.port() + "\"\n");
            // Loading the client spec from this file points the brain at the local server.
            AiConfig.SPEC.load(config);
            // The voice library is filled from the classpath assets, so authored lines are there
            // for Repair to fall back on.
            VoiceLibrary.onResourceReload(new ClasspathResourceManager("assets", getClass().getClassLoader()));
            Verifier.reset();
            Facts facts = Facts.of(List.of(), "", List.of());
            // The second turn echoes her observed line, an assistant tell, after a line of her own.
            Prompt.Assembled a = new Prompt.Assembled("OBSERVED\n  I'm here to help.\n", "Stars.", List.of(), facts, List.of());
            Ask ask = Ask.reply("Stars.", Ledger.empty(), new VoiceContext(3, false, Tongue.Lang.EN, 0), Tongue.Lang.EN, List.of());
            // The draft fails verification as UNGROUNDED and Repair takes a second turn. Because
            // that turn echoes the observed line, the reply must come out as AUTHORED rather than
            // salvaged.
            Reply r = Repair.run(ask, a, "You killed a dragon.", Verifier.check("You killed a dragon.", facts, Tongue.Lang.EN));
            assertEquals(r.text(), Reply.Source.AUTHORED, r.source());
        } finally {
            // Stopped in finally, so a failed assertion still shuts the server down.
            server.stop();
        }
    }
}
