package com.solnolix.dialogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.solnolix.relationship.RelationshipStage;

import org.junit.Test;

public class EntityLineTest {

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @Test
    public void lineFileDefaultsAndStageRange() {
        EntityLine line = EntityLine.fromJson("first", json("{\"lines\":[\"entity.solnolix.line.first\"]}"));
        assertTrue(line.stageInRange(RelationshipStage.COMMUNICATION));
        assertFalse(line.stageInRange(RelationshipStage.RECOGNITION));
        assertEquals("notebook.solnolix.title.first", line.titleKey());
    }

    @Test
    public void badLineFilesAreRejected() {
        assertThrows(IllegalArgumentException.class, () -> EntityLine.fromJson("empty", json("{\"lines\":[]}")));
        assertThrows(JsonSyntaxException.class, () -> EntityLine.fromJson("none", json("{}")));
    }
}
