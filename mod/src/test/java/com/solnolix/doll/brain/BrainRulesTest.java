package com.solnolix.doll.brain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solnolix.doll.ledger.Facts;
import com.solnolix.doll.tongue.Tongue;

import java.util.List;

import org.junit.Test;

public class BrainRulesTest {

    @Test
    public void sanitizeMakesOneLineWithoutQuotesBracketsOrLabel() {
        assertEquals("I saw you. Stay.", Sanitize.clean("\"Doll: I *saw* you.\n[whispers] Stay.\""));
        assertEquals(List.of("Hello?", "I am here.", "Stay!"), Sanitize.sentences(" Hello? I am here.  Stay! "));
    }

    @Test
    public void questionsDoNotChain() {
        assertEquals("Where were you? I waited.", Sanitize.trimQuestionChain("Where were you? Why? I waited.", false));
        assertEquals("I waited.", Sanitize.trimQuestionChain("Where were you? I waited.", true));
        assertEquals("Where were you?", Sanitize.trimQuestionChain("Where were you? Why?", true));
    }

    @Test
    public void verifierKeepsHerOwnLinesQuestionsAndLicensedClaimsOnly() {
        Verifier.reset();
        Facts facts = Facts.of(List.of("You built a house by the river."), "", List.of());
        Verifier.Verdict plain = Verifier.check("I like the dark. Did you sleep?", facts, Tongue.Lang.EN);
        assertTrue(plain.clean());
        Verifier.Verdict grounded = Verifier.check("You built a house by the river.", facts, Tongue.Lang.EN);
        assertTrue(grounded.clean());
        Verifier.Verdict invented = Verifier.check("I am small. You killed a dragon.", facts, Tongue.Lang.EN);
        assertTrue(invented.flaws().contains(Verifier.Flaw.UNGROUNDED));
        assertEquals("I am small.", invented.kept());
        assertFalse(invented.fatal());

        Verifier.Verdict hebrew = Verifier.check("\u05d0\u05e0\u05d9 \u05db\u05d0\u05df. \u05de\u05d4 \u05d0\u05ea\u05d4 \u05e2\u05d5\u05e9\u05d4?",
                facts, Tongue.Lang.HE);
        assertTrue(hebrew.flaws().toString(), hebrew.clean());
        assertEquals(1, hebrew.herSubject());

        Verifier.remember("I am small.");
        assertTrue(Verifier.check("I am small.", facts, Tongue.Lang.EN).flaws().contains(Verifier.Flaw.REPEAT));
        assertTrue(Verifier.check("Hello there", facts, Tongue.Lang.HE).flaws().contains(Verifier.Flaw.SCRIPT));
    }
}
