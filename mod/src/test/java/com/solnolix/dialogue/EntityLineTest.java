/*
 * Builds entity lines from JSON and asks whether each may be used at a relationship stage. Stage
 * bounds are passed to Grounding.eligible as ordinals, with a predicate that stands for the
 * memories already seen. A line with nothing but its lines array takes the OBSERVATION category.
 * An empty lines array and a missing one are both rejected.
 */
package com.solnolix.dialogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.solnolix.relationship.RelationshipStage;

import java.util.function.Predicate;

import org.junit.Test;

public class EntityLineTest {

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /** As the notebook's writer asks of a line. */
    private static boolean eligible(EntityLine line, RelationshipStage stage, Predicate<String> seen) {
        return Grounding.eligible(line.minStage().ordinal(), line.maxStage().ordinal(), line.requiresMemory(),
                stage.ordinal(), seen);
    }

    @Test
    public void lineFileDefaultsAndItsGrounding() {
        EntityLine line = EntityLine.fromJson("first", json("{\"lines\":[\"entity.solnolix.line.first\"]}"));
        assertEquals(DialogueCategory.OBSERVATION, line.category());
        assertTrue(eligible(line, RelationshipStage.COMMUNICATION, m -> false));
        assertTrue(eligible(line, RelationshipStage.OBSESSION, m -> false));
        // Even with every memory counted as seen, RECOGNITION falls outside this line's default
        // stage window, so the stage bound alone decides here.
        assertFalse(eligible(line, RelationshipStage.RECOGNITION, m -> true));
        EntityLine gift = EntityLine.fromJson("gift", json("{\"lines\":[\"k\"],\"requires_memory\":\"first_gift\"}"));
        assertFalse(eligible(gift, RelationshipStage.TRUST, m -> false));
        // The predicate counts only the key first_gift as seen, which is the memory this line
        // requires.
        assertTrue(eligible(gift, RelationshipStage.TRUST, "first_gift"::equals));
    }

    @Test
    public void badLineFilesAreRejected() {
        assertThrows(IllegalArgumentException.class, () -> EntityLine.fromJson("empty", json("{\"lines\":[]}")));
        // With no lines key at all the failure is a JsonSyntaxException, not the
        // IllegalArgumentException thrown for an empty array.
        assertThrows(JsonSyntaxException.class, () -> EntityLine.fromJson("none", json("{}")));
    }
}
