package com.solnolix.doll.voice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The parsed shape of a voice card file: the shared body, the per-stage voice lines,
 * and the Hebrew floor word lists ({@code full} and {@code english_only}).
 */
public record VoiceCard(
        String body,
        List<StageLine> stageLines,
        List<String> hebrewFull,
        List<String> hebrewEnglishOnly) {

    public record StageLine(int maxStage, String text) {}

    /**
     * {@code body} with the stage line for {@code stage} (the first whose
     * {@code max_stage} covers it, otherwise the last one) spliced over the
     * {@code {STAGE_LINE}} placeholder. Empty splice if there are no stage lines.
     */
    public String render(int stage) {
        String line = "";
        // The line is overwritten on each pass, so when no max_stage covers the stage the last
        // line stays in place. With stages 2 and 5, stage 3 takes the second line and stage 9
        // takes the last.
        for (StageLine s : stageLines) {
            line = s.text();
            if (stage <= s.maxStage()) {
                break;
            }
        }
        // Every occurrence of the placeholder is replaced. A body without it comes back unchanged.
        return body.replace("{STAGE_LINE}", line);
    }

    public static VoiceCard from(JsonObject o) {
        String body = o.has("body") ? o.get("body").getAsString() : "";
        List<StageLine> stages = new ArrayList<>();
        if (o.has("stage_lines")) {
            for (JsonElement el : o.getAsJsonArray("stage_lines")) {
                JsonObject s = el.getAsJsonObject();
                // An entry missing max_stage or text throws here and aborts the whole card parse;
                // file order decides which line wins.
                stages.add(new StageLine(s.get("max_stage").getAsInt(), s.get("text").getAsString()));
            }
        }
        List<String> full = new ArrayList<>();
        List<String> englishOnly = new ArrayList<>();
        if (o.has("hebrew_floor")) {
            JsonObject hf = o.getAsJsonObject("hebrew_floor");
            for (JsonElement el : hf.has("full") ? hf.getAsJsonArray("full") : new JsonArray()) {
                full.add(el.getAsString());
            }
            for (JsonElement el : hf.has("english_only") ? hf.getAsJsonArray("english_only") : new JsonArray()) {
                englishOnly.add(el.getAsString());
            }
        }
        // The lists are copied immutably, so a parsed card cannot change after load.
        return new VoiceCard(body, List.copyOf(stages), List.copyOf(full), List.copyOf(englishOnly));
    }
}
