/*
 * Checks that ErrandIntent.parse reads a chat line into an errand kind, amount and sort. Chatter,
 * a negated ask and empty text give null, and isRecall tells a call to come back from a greeting.
 */
package com.solnolix.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solnolix.entity.doll.DollErrand;

import org.junit.Test;

public class ErrandIntentTest {

    @Test
    public void asksAreReadForKindAmountAndSort() {
        ErrandIntent.Request r = ErrandIntent.parse("Could you get me 5 logs?");
        assertEquals(DollErrand.Kind.WOOD, r.kind());
        assertEquals(5, r.requestedAmount());
        assertEquals(DollErrand.Sort.ANY, r.sort());
        // A line naming both wood and stone still parses as a WOOD errand.
        assertEquals(DollErrand.Kind.WOOD, ErrandIntent.parse("get wood and stone").kind());
    }

    @Test
    public void chatterNegationsAndFarWordsAreNoRequests() {
        assertNull(ErrandIntent.parse("the wood is pretty tonight"));
        // Naming wood is not enough: the negated ask gives no request.
        assertNull(ErrandIntent.parse("don't get wood"));
        assertNull(ErrandIntent.parse(""));
        assertTrue(ErrandIntent.isRecall("come back"));
        assertFalse(ErrandIntent.isRecall("hello"));
    }
}
