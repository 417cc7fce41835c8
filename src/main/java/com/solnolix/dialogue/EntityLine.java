package com.solnolix.dialogue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solnolix.relationship.RelationshipStage;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.util.GsonHelper;

/**
 * One authored line, loaded from its own JSON file — the id is the file's
 * path. {@code lines} may hold several text keys.
 */
public record EntityLine(
        String id,
        DialogueCategory category,
        RelationshipStage minStage,
        RelationshipStage maxStage,
        List<String> textKeys,
        Optional<String> requiresMemory,
        int priority) {

    /**
     * Both bounds are inclusive; a line whose min stage is past its max stage is never in range.
     */
    public boolean stageInRange(RelationshipStage stage) {
        return stage.ordinal() >= minStage.ordinal() && stage.ordinal() <= maxStage.ordinal();
    }

    /** Translation key of the line's page title. */
    public String titleKey() {
        return "notebook.solnolix.title." + id;
    }

    /**
     * Parses one line file.
     *
     * @throws IllegalArgumentException when the file has no lines.
     */
    public static EntityLine fromJson(String id, JsonObject json) {
        // Missing fields default to observation, communication through obsession, and priority
        // zero.
        DialogueCategory category = DialogueCategory.byKey(
                GsonHelper.getAsString(json, "category", "observation"));
        RelationshipStage minStage = RelationshipStage.byKey(
                GsonHelper.getAsString(json, "min_stage", "communication"));
        RelationshipStage maxStage = RelationshipStage.byKey(
                GsonHelper.getAsString(json, "max_stage", "obsession"));
        int priority = GsonHelper.getAsInt(json, "priority", 0);
        // A present but non-string requires_memory throws and the whole line is skipped.
        Optional<String> requiresMemory = json.has("requires_memory")
                ? Optional.of(GsonHelper.getAsString(json, "requires_memory"))
                : Optional.empty();
        List<String> textKeys = new ArrayList<>();
        for (JsonElement el : GsonHelper.getAsJsonArray(json, "lines")) {
            // Each element must be a string primitive; anything else throws and the line is
            // skipped.
            textKeys.add(el.getAsString());
        }
        if (textKeys.isEmpty()) {
            throw new IllegalArgumentException("dialogue line '" + id + "' has no lines");
        }
        return new EntityLine(id, category, minStage, maxStage, List.copyOf(textKeys), requiresMemory, priority);
    }
}
