/*
 * Records memories with a category, day and weight, then checks reinforcement, pruning by age, and
 * that a saved book loads back with only what was kept.
 */
package com.solnolix.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MemoryBookTest {

    @Test
    public void reinforcingCapsTemporaryAndKeepsCore() {
        MemoryBook book = new MemoryBook();
        book.record("rain", MemoryCategory.TEMPORARY, "", 1, 2.5);
        // Reinforcing the temporary memory would make 2.5 + 1.0 = 3.5, but it comes back as 3.0,
        // so its weight is capped there.
        assertEquals(3.0, book.record("rain", MemoryCategory.TEMPORARY, "", 2, 1.0).weight(), 0);
        book.record("name", MemoryCategory.CORE, "", 1, 1.0);
        // A core memory keeps its first weight of 1.0 even when it is recorded again with 4.0.
        assertEquals(1.0, book.record("name", MemoryCategory.CORE, "", 5, 4.0).weight(), 0);
    }

    @Test
    public void pruningIsByAgeAndTheBookSurvivesSaving() {
        MemoryBook book = new MemoryBook();
        book.record("old", MemoryCategory.TEMPORARY, "", 10, 1.0);
        book.record("core", MemoryCategory.CORE, "", 0, 1.0);
        // Recorded on day 10 with a span of 7: on day 17 (age 7) it stays, on day 18 (age 8) it
        // goes. The core memory from day 0 is not pruned either time.
        assertEquals(0, book.pruneTemporary(17, 7));
        assertEquals(1, book.pruneTemporary(18, 7));

        // The book is saved after pruning, so the loaded copy has no old entry.
        MemoryBook back = MemoryBook.load(book.save());
        assertTrue(back.has("core"));
        assertFalse(back.has("old"));
    }
}
