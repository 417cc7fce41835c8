package com.solnolix.doll.voice;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;

/**
 * The authored fallbacks - her lines when no brain is reachable. The selection is a pure
 * function of the context; the words are data.
 *
 * When even the authored pool has nothing, the caller falls back to the silence beat or "...".
 */
public final class Fallbacks {
    private Fallbacks() {}

    /** What her voice is being asked for. Unknown beat keys fail loudly at load. */
    public enum Beat {
        GREETING, NIGHTFALL, MORNING, HURT, UNDERGROUND, WENT_FAR, RETURNED, RAIN, IDLE,
        INITIATE, MONSTER, NIGHT_WARNING, UNPROMPTED, NO_BRAIN, DID_NOT_CATCH, NOTHING_TO_SAY,
        FIRST_MEETING;

        static Optional<Beat> byKey(String key) {
            // Keys match names case-insensitively, so "hurt" and "HURT" are the same beat.
            for (Beat b : values()) if (b.name().equalsIgnoreCase(key)) return Optional.of(b);
            return Optional.empty();
        }
    }

    /** One authored entry with its eligibility bounds. */
    public record SpokenLine(String id, Beat beat, int minStage, int maxStage, int minTier,
                             int maxTier, Optional<String> requiresMemory, List<Bilingual> lines) {}

    /**
     * Pick an authored line for the beat, true for this context.
     *
     * @return the text in the context's language, or empty when nothing authored is eligible.
     */
    public static Optional<String> pick(Beat beat, VoiceContext ctx, Predicate<String> hasMemory) {
        List<Bilingual> eligible = new ArrayList<>();
        for (SpokenLine entry : VoiceLibrary.fallbacks()) {
            if (entry.beat() != beat) continue;
            // Tier bounds are inclusive at both ends.
            if (ctx.tier() < entry.minTier() || ctx.tier() > entry.maxTier()) continue;
            if (!com.solnolix.dialogue.Grounding.eligible(
                    entry.minStage(), entry.maxStage(), entry.requiresMemory(), ctx.stage(), hasMemory)) continue;
            // Every line of every eligible entry joins one pool, so an entry with more lines is
            // drawn more often.
            eligible.addAll(entry.lines());
        }
        if (eligible.isEmpty()) return Optional.empty();
        Bilingual chosen = eligible.get(ThreadLocalRandom.current().nextInt(eligible.size()));
        String text = chosen.get(ctx.lang());
        // The random pick happens before the language check, so a Hebrew turn can come up empty
        // even when other eligible lines have Hebrew; the caller then moves to the silence beat.
        if (text.isBlank()) return Optional.empty(); // nothing authored in this form
        return Optional.of(text);
    }

    /** Pick, or fall back to the silence beat, or to bare "..." - never empty. */
    public static String pickOrSilence(Beat beat, VoiceContext ctx, Predicate<String> hasMemory) {
        // The silence beat uses the same context and memory test, so it too can be empty and leave
        // "...".
        return pick(beat, ctx, hasMemory)
                .or(() -> pick(Beat.NOTHING_TO_SAY, ctx, hasMemory))
                .orElse("...");
    }

    /** Parse one file's fallback entries (an "entries" array or a single entry); validates every beat. */
    public static List<SpokenLine> parseFile(String fileId, com.google.gson.JsonObject o) {
        List<SpokenLine> out = new ArrayList<>();
        if (o.has("entries")) {
            int i = 0;
            for (com.google.gson.JsonElement el : o.getAsJsonArray("entries"))
                out.add(parseOne(fileId + "." + i++, el.getAsJsonObject()));
        } else {
            out.add(parseOne(fileId, o));
        }
        return out;
    }

    private static SpokenLine parseOne(String id, com.google.gson.JsonObject o) {
        String beatKey = o.has("beat") ? o.get("beat").getAsString() : "";
        // An unknown or missing beat aborts loading the whole file.
        Beat beat = Beat.byKey(beatKey).orElseThrow(
                () -> new IllegalArgumentException("unknown beat '" + beatKey + "' in " + id));
        int min = stageOrdinal(o, "min_stage", 0);
        // Defaults 0 and 9 mean no stage bound; an unrecognised stage key also falls back to the
        // default rather than failing.
        int max = stageOrdinal(o, "max_stage", 9);
        int minTier = o.has("min_tier") ? o.get("min_tier").getAsInt() : 0;
        // Tiers default to 0..3.
        int maxTier = o.has("max_tier") ? o.get("max_tier").getAsInt() : 3;
        Optional<String> mem = o.has("requires_memory") && !o.get("requires_memory").isJsonNull()
                ? Optional.of(o.get("requires_memory").getAsString()) : Optional.empty();
        List<Bilingual> lines = new ArrayList<>();
        // A missing "lines" array is a load failure, as is an empty one below.
        for (com.google.gson.JsonElement el : o.getAsJsonArray("lines"))
            lines.add(Bilingual.of(el.getAsJsonObject()));
        if (lines.isEmpty()) throw new IllegalArgumentException("spoken line '" + id + "' has no lines");
        return new SpokenLine(id, beat, min, max, minTier, maxTier, mem, List.copyOf(lines));
    }

    private static int stageOrdinal(com.google.gson.JsonObject o, String key, int fallback) {
        if (!o.has(key) || o.get(key).isJsonNull()) return fallback;
        String raw = o.get(key).getAsString().toLowerCase(java.util.Locale.ROOT);
        for (com.solnolix.relationship.RelationshipStage s
                : com.solnolix.relationship.RelationshipStage.values())
            if (s.key().equals(raw)) return s.ordinal();
        return fallback;
    }
}
