package com.solnolix.doll.voice;

import com.solnolix.doll.tongue.Tongue;

import java.util.List;
import java.util.Map;

/**
 * Her orders, as a data deck, each told in both tongues.
 *
 * Three pools: generic (any time), situational (keyed to what is true right now), and
 * payloads (named long lines). A turn with a live situation that has an order never gets
 * a generic one. A wrapper frames the order, and a counterweight may stand in after a question.
 */
public final class DirectiveDeck {

    private final int fireRate;
    private final List<Bilingual> generic;
    private final Map<String, Bilingual> situational;
    private final Bilingual wrapper;
    private final Map<String, Bilingual> payloads;
    private final Bilingual counterweight;

    private DirectiveDeck(int fireRate, List<Bilingual> generic,
                          Map<String, Bilingual> situational, Bilingual wrapper,
                          Map<String, Bilingual> payloads, Bilingual counterweight) {
        this.fireRate = fireRate;
        this.generic = generic;
        this.situational = situational;
        this.wrapper = wrapper;
        this.payloads = payloads;
        this.counterweight = counterweight;
    }

    /** Nothing to order: no deck. */
    public static DirectiveDeck empty() {
        // The empty deck never fires on its own, but draw still returns "" only because its
        // counterweight is blank.
        return new DirectiveDeck(0, List.of(), Map.of(),
                new Bilingual("\n[This turn: %s]", "\n[הפעם: %s]"), Map.of(),
                new Bilingual("", null));
    }

    /** The configured order rate, percent. */
    public int fireRate() { return fireRate; }

    /** A named payload line, or "" if unknown. */
    public String payload(String key, Tongue.Lang lang) {
        Bilingual b = payloads.get(key);
        return b == null ? "" : b.get(lang);
    }

    /**
     * The order to prepend to this turn, or "" when it does not fire.
     *
     * @param chancePercent the chance, percent, that an order fires this turn
     * @param liveSituations ids true right now (e.g. "terrain_stone") — the situational pool
     * @param lang turn language
     * @param monster monster turns never get an order
     * @param lastWasQuestion after a question the counterweight usually stands in for an order
     */
    public String draw(int chancePercent, List<String> liveSituations,
                       Tongue.Lang lang, boolean monster, boolean lastWasQuestion) {
        if (monster) return "";
        if (lastWasQuestion && counterweight.has(lang)
                && java.util.concurrent.ThreadLocalRandom.current().nextInt(100) < COUNTERWEIGHT_PERCENT) {
            String frame = wrapper.get(lang);
            String order = counterweight.get(lang);
            // A wrapper without %s is used as a prefix instead of a format.
            return frame.contains("%s") ? String.format(frame, order) : frame + order;
        }
        if (chancePercent <= 0) return "";
        // nextInt(100) is 0..99, so 100 or more always fires and 55 fires 55 turns in 100.
        if (java.util.concurrent.ThreadLocalRandom.current().nextInt(100) >= chancePercent) return "";
        // orders for live situations win; the generic pool is used only when none fit
        List<Bilingual> live = new java.util.ArrayList<>();
        for (String key : liveSituations) {
            Bilingual b = situational.get(key);
            // Situation ids with no authored order are ignored, and a live id listed twice is
            // twice as likely.
            if (b != null) live.add(b);
        }
        // The generic pool is not mixed in once any live order exists.
        List<Bilingual> pool = !live.isEmpty() ? live : generic;
        if (pool.isEmpty()) return "";
        String order = pool.get(java.util.concurrent.ThreadLocalRandom.current()
                .nextInt(pool.size())).get(lang);
        if (order.isBlank()) return ""; // no authored line for this tongue: no order
        String frame = wrapper.get(lang);
        return frame.contains("%s") ? String.format(frame, order) : frame + order;
    }

    /** Parses the deck from its JSON object. */
    public static DirectiveDeck from(com.google.gson.JsonObject o) {
        // Without "fire_rate" the deck fires at 55 percent.
        int rate = o.has("fire_rate") ? o.get("fire_rate").getAsInt() : 55;
        List<Bilingual> generic = new java.util.ArrayList<>();
        if (o.has("generic"))
            for (com.google.gson.JsonElement el : o.getAsJsonArray("generic"))
                generic.add(Bilingual.of(el.getAsJsonObject()));
        Map<String, Bilingual> situational = new java.util.LinkedHashMap<>();
        if (o.has("situational")) {
            com.google.gson.JsonObject situationalJson = o.getAsJsonObject("situational");
            for (var e : situationalJson.entrySet()) // __-keys are inline documentation
                if (!e.getKey().startsWith("__") && e.getValue().isJsonObject())
                    situational.put(e.getKey(), Bilingual.of(e.getValue().getAsJsonObject()));
        }
        Bilingual wrapper = o.has("wrapper") ? Bilingual.of(o.getAsJsonObject("wrapper"))
                : new Bilingual("\n[This turn: %s]", "\n[הפעם: %s]");
        Map<String, Bilingual> payloads = new java.util.LinkedHashMap<>();
        if (o.has("payloads")) {
            com.google.gson.JsonObject payloadsJson = o.getAsJsonObject("payloads");
            for (var e : payloadsJson.entrySet())
                if (!e.getKey().startsWith("__") && e.getValue().isJsonObject())
                    payloads.put(e.getKey(), Bilingual.of(e.getValue().getAsJsonObject()));
        }
        Bilingual counterweight = o.has("counterweight")
                ? Bilingual.of(o.getAsJsonObject("counterweight"))
                : new Bilingual("", null);
        // Copies make the deck immutable; Map.copyOf drops the LinkedHashMap order, which only
        // affects iteration, not lookups.
        return new DirectiveDeck(rate, List.copyOf(generic), Map.copyOf(situational),
                wrapper, Map.copyOf(payloads), counterweight);
    }

    /** Chance, percent, that the counterweight is used after a question. */
    private static final int COUNTERWEIGHT_PERCENT = 80;
}
