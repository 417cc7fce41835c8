package com.solnolix.doll.voice;

import com.solnolix.doll.tongue.Tongue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One learned move: when the player says something, she may answer with this remembered
 * line instead of making one up.
 *
 * Matching is a case-insensitive substring match of any trigger for the tongue. Variant
 * selection is a uniform draw from the tongue's shelf.
 */
public record Move(String id,
                   Map<Tongue.Lang, List<String>> triggers,
                   Map<Tongue.Lang, List<String[]>> variants) {

    /** Whether the heard turn carries a trigger in this tongue. */
    public boolean matches(String heard, Tongue.Lang lang) {
        if (heard == null || heard.isBlank()) return false;
        String low = heard.toLowerCase(java.util.Locale.ROOT);
        for (String t : triggers.getOrDefault(lang, List.of()))
            if (!t.isBlank() && low.contains(t.toLowerCase(java.util.Locale.ROOT)))
                return true;
        return false;
    }

    /** A uniform draw from the tongue's variant pairs, falling back to English; null when there are none. */
    public String[] draw(Tongue.Lang lang) {
        List<String[]> pool = variants.getOrDefault(lang, List.of());
        // An empty shelf in this tongue borrows English lines, so a Hebrew turn can get an English
        // answer.
        if (pool.isEmpty()) pool = variants.getOrDefault(Tongue.Lang.EN, List.of());
        if (pool.isEmpty()) return null;
        return pool.get(java.util.concurrent.ThreadLocalRandom.current().nextInt(pool.size()));
    }

    public static Move from(String id, com.google.gson.JsonObject o) {
        Map<Tongue.Lang, List<String>> triggers = new java.util.EnumMap<>(Tongue.Lang.class);
        Map<Tongue.Lang, List<String[]>> variants = new java.util.EnumMap<>(Tongue.Lang.class);
        for (Tongue.Lang lang : Tongue.Lang.values()) {
            // A missing "triggers" object yields empty lists rather than failing.
            triggers.put(lang, readStrings(o.getAsJsonObject("triggers"), lang.key()));
            variants.put(lang, readPairs(o, lang.key()));
        }
        return new Move(id, triggers, variants);
    }

    private static List<String> readStrings(com.google.gson.JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) return List.copyOf(out);
        for (com.google.gson.JsonElement el : o.getAsJsonArray(key)) out.add(el.getAsString());
        return List.copyOf(out);
    }

    private static List<String[]> readPairs(com.google.gson.JsonObject o, String key) {
        List<String[]> out = new ArrayList<>();
        if (!o.has(key) || o.get(key).isJsonNull()) return List.copyOf(out);
        for (com.google.gson.JsonElement el : o.getAsJsonArray(key)) {
            com.google.gson.JsonArray pair = el.getAsJsonArray();
            // Entries shorter than two are skipped; anything past the second element is ignored.
            if (pair.size() >= 2) out.add(new String[] {
                    pair.get(0).getAsString(), pair.get(1).getAsString() });
        }
        return List.copyOf(out);
    }
}
