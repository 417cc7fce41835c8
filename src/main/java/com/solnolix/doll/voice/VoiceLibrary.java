package com.solnolix.doll.voice;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solnolix.core.EclipseConstants;
import com.solnolix.doll.tongue.Tongue;
import com.solnolix.platform.EclipsePlatform;
import com.solnolix.util.EclipseLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * The client-side loader. The cards, the pair moves, the spoken-line fallbacks and the
 * ledger texts all load from data files through the resource pipeline. A malformed
 * move or fallback file is skipped on its own.
 *
 * <h3>Config overlay</h3>
 * On load the library also reads overlays from
 * {@code <config>/solnolix/{voice,ledger,voice/moves,voice/fallbacks}/*.json}.
 * No file there is required. An overlay file replaces the jar file with the same path,
 * or adds a new one.
 */
public final class VoiceLibrary {

    public static final Identifier RELOAD_LISTENER_ID = EclipseConstants.id("doll_voice");

    /**
     * Every field is volatile and replaced whole on reload, never mutated, so readers on other
     * threads see either the old set or the new one per field. They can still see a mix of fields
     * across one reload.
     */
    private static volatile VoiceCard card = new VoiceCard("", List.of(), List.of(), List.of());
    private static volatile VoiceCard monsterCard = new VoiceCard("", List.of(), List.of(), List.of());
    private static volatile List<Move> moves = List.of();
    private static volatile DirectiveDeck directives = DirectiveDeck.empty();
    private static volatile Map<String, Bilingual> mood = Map.of();
    private static volatile Map<String, List<String>> antipatterns = Map.of();
    private static volatile List<Fallbacks.SpokenLine> fallbacks = List.of();
    /**
     * The initial contract is empty until a contract file is applied.
     */
    private static volatile Bilingual contract = new Bilingual("", null);
    private static volatile Map<String, Bilingual> hereClauses = Map.of();
    private static volatile Map<String, Bilingual> observedFormats = Map.of();
    private static volatile Map<String, Bilingual> memoryLines = Map.of();
    private static volatile Map<String, Bilingual> himLines = Map.of();
    private static volatile List<Question> questions = List.of();
    private static volatile Map<String, List<String[]>> warpPairs = Map.of();
    private static volatile Map<String, Bilingual> wantLines = Map.of();
    /**
     * Stays false until the first apply, and again after any reload that leaves the card body
     * blank or no moves.
     */
    private static volatile boolean loaded = false;

    private VoiceLibrary() {}

    public static VoiceCard card(boolean monster) {
        return monster ? monsterCard : card;
    }

    public static List<Move> moves() {
        return moves;
    }

    /** The directive deck loaded from {@code voice/directives.json}. */
    public static DirectiveDeck directives() {
        return directives;
    }

    public static List<Fallbacks.SpokenLine> fallbacks() {
        return fallbacks;
    }

    /** True once the card has a body and at least one move parsed. */
    public static boolean loaded() {
        return loaded;
    }

    // --- Ledger API ---
    // Lookups return an empty string (or null for the Bilingual getters) for an unknown key.

    /** A mood line (keys from {@code voice/mood.json}), language-resolved. */
    public static String moodLine(String moodName, Tongue.Lang lang) {
        Bilingual b = mood.get(moodName);
        return b == null ? "" : b.get(lang);
    }

    /** The lowercased antipatterns for a language (from {@code voice/antipatterns.json}). */
    public static List<String> antipatterns(Tongue.Lang lang) {
        return antipatterns.getOrDefault(lang.key(), List.of());
    }

    /** The contract text, language-resolved. */
    public static String contract(Tongue.Lang lang) {
        return contract.get(lang);
    }

    /** One bit's "here" clause, language-resolved. */
    public static String hereClause(String bitName, Tongue.Lang lang) {
        Bilingual b = hereClauses.get(bitName);
        return b == null ? "" : b.get(lang);
    }

    /** An observation line template by key, language-resolved. */
    public static String observed(String key, Tongue.Lang lang) {
        Bilingual b = observedFormats.get(key);
        return b == null ? "" : b.get(lang);
    }

    /** One memory's phrasing, language-resolved. */
    public static String memoryLine(String memoryId, Tongue.Lang lang) {
        Bilingual b = memoryLines.get(memoryId);
        return b == null ? "" : b.get(lang);
    }

    /** The memory ids the ledger has phrasings for. */
    public static Set<String> knownMemoryIds() {
        // The returned set is a view of the current immutable map; a later reload swaps in a new
        // map rather than changing this one.
        return memoryLines.keySet();
    }

    /** The HIM: line for a question id, or null if unknown. */
    public static Bilingual himLine(String questionId) {
        return himLines.get(questionId);
    }

    /** A question's id, bilingual text and the minimum stage it applies from. */
    public record Question(String id, Bilingual text, int minStage) {}

    /** The questions in file order. */
    public static List<Question> questions() {
        return questions;
    }

    /**
     * The warp pool for a language: authored {@code {from, to}} find/replace pairs.
     * An absent pool is empty.
     */
    public static List<String[]> warpPairs(Tongue.Lang lang) {
        return warpPairs.getOrDefault(lang.key(), List.of());
    }

    /** A want line by kind key, or null if unknown. */
    public static Bilingual wantLine(String kindKey) {
        return wantLines.get(kindKey);
    }

    /**
     * Resource reload: read every file from the resources, layer the config overlay
     * over them, then apply. Missing or malformed files are logged, never thrown.
     */
    public static void onResourceReload(ResourceManager rm) {
        // Insertion order is kept so moves and fallbacks are applied in read order, with overlays
        // replacing entries in place under the same key.
        Map<String, JsonObject> files = new LinkedHashMap<>();
        readSingle(rm, files, "voice/card.json");
        readSingle(rm, files, "voice/card_monster.json");
        readSingle(rm, files, "voice/directives.json");
        readSingle(rm, files, "voice/mood.json");
        readSingle(rm, files, "voice/antipatterns.json");
        readSingle(rm, files, "ledger/contract.json");
        readSingle(rm, files, "ledger/here.json");
        readSingle(rm, files, "ledger/observed.json");
        readSingle(rm, files, "ledger/memory_lines.json");
        readSingle(rm, files, "ledger/him_lines.json");
        readSingle(rm, files, "voice/questions.json");
        readSingle(rm, files, "voice/warp.json");
        readSingle(rm, files, "voice/wants.json");
        readDirectory(rm, files, "voice/moves");
        readDirectory(rm, files, "voice/fallbacks");
        // Overlays must run after all jar reads so a config file with the same key replaces the
        // jar one.
        overlayFromConfig(files);
        apply(files);
    }

    private static void readSingle(ResourceManager rm, Map<String, JsonObject> into, String path) {
        Optional<Resource> res = rm.getResource(EclipseConstants.id(path));
        if (res.isEmpty()) {
            EclipseLog.warn("[voice] missing resource {} — she loses that part of her voice", path);
            return;
        }
        try (Reader r = new BufferedReader(new InputStreamReader(res.get().open(), StandardCharsets.UTF_8))) {
            // A file that is valid JSON but not an object throws here and is logged like any other
            // parse failure.
            into.put(path, JsonParser.parseReader(r).getAsJsonObject());
        } catch (Exception e) {
            EclipseLog.warn("[voice] malformed {}: {}", path, String.valueOf(e));
        }
    }

    /**
     * Every {@code .json} file under {@code dir} in the {@code solnolix} namespace,
     * keyed by its path.
     */
    private static void readDirectory(ResourceManager rm, Map<String, JsonObject> into, String dir) {
        // Only this namespace is kept, so other packs' files under the same directory are ignored.
        Map<Identifier, Resource> found = rm.listResources(dir,
                id -> EclipseConstants.MODID.equals(id.getNamespace()) && id.getPath().endsWith(".json"));
        for (Map.Entry<Identifier, Resource> e : found.entrySet()) {
            try (Reader r = new BufferedReader(new InputStreamReader(e.getValue().open(), StandardCharsets.UTF_8))) {
                // The key is the path without namespace, such as voice/moves/x.json, matching the
                // keys readSingle and the overlay use.
                into.put(e.getKey().getPath(), JsonParser.parseReader(r).getAsJsonObject());
            } catch (Exception ex) {
                EclipseLog.warn("[voice] malformed {}: {}", e.getKey(), String.valueOf(ex));
            }
        }
    }

    /**
     * Layer config-dir overlays over the jar files (same keys: {@code voice/...},
     * {@code ledger/...}, {@code voice/moves/...}, {@code voice/fallbacks/...}).
     * Whole-file replacement: editing one entry means copying the shipped file.
     */
    private static void overlayFromConfig(Map<String, JsonObject> into) {
        Path root;
        try {
            // Any failure to reach the platform, including errors, falls back to jar files only.
            root = EclipsePlatform.get().configDir().resolve(EclipseConstants.MODID);
        } catch (Throwable t) {
            return; // platform not available: jar files only
        }
        if (!Files.isDirectory(root)) {
            return; // no overlay directory: jar files only
        }
        for (String dir : new String[] { "voice", "ledger", "voice/moves", "voice/fallbacks" }) {
            // Keys always use forward slashes, but the disk path uses the local separator.
            Path folder = root.resolve(dir.replace('/', File.separatorChar));
            if (!Files.isDirectory(folder)) {
                continue;
            }
            try (Stream<Path> listing = Files.list(folder)) {
                // Only direct children are read; subdirectories are not walked. The "voice" pass
                // therefore does not pick up files under voice/moves.
                for (Path p : listing.toList()) {
                    String name = p.getFileName().toString();
                    // The extension check ignores case, but the stored key keeps the file's own
                    // case, so X.JSON does not replace x.json.
                    if (!name.toLowerCase(Locale.ROOT).endsWith(".json")
                            || !Files.isRegularFile(p)) {
                        continue;
                    }
                    try (Reader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
                        // The key matches the jar key only when the file name matches exactly;
                        // otherwise the overlay adds a new file.
                        into.put(dir + "/" + name, JsonParser.parseReader(r).getAsJsonObject());
                        EclipseLog.info("[voice] config overlay: {}/{}", dir, name);
                    } catch (Exception e) {
                        EclipseLog.warn("[voice] malformed config overlay {}: {}", p, String.valueOf(e));
                    }
                }
            } catch (IOException e) {
                // unreadable directory: skip it
            }
        }
    }

    private static void apply(Map<String, JsonObject> files) {
        // Cards and contract keep their previous value when their file is absent.
        JsonObject cardFile = files.get("voice/card.json");
        if (cardFile != null) {
            card = VoiceCard.from(cardFile);
        }
        JsonObject monsterCardFile = files.get("voice/card_monster.json");
        if (monsterCardFile != null) {
            monsterCard = VoiceCard.from(monsterCardFile);
        }

        List<Move> newMoves = new ArrayList<>();
        List<Fallbacks.SpokenLine> newFallbacks = new ArrayList<>();
        for (Map.Entry<String, JsonObject> e : files.entrySet()) {
            String path = e.getKey();
            // The id is the file name without ".json". Every ".json" occurrence is removed, not
            // just the suffix.
            String id = path.substring(path.lastIndexOf('/') + 1).replace(".json", "");
            // Each file is parsed in its own try, so one bad move or fallback file drops only
            // itself.
            try {
                if (path.startsWith("voice/moves/")) {
                    newMoves.add(Move.from(id, e.getValue()));
                } else if (path.startsWith("voice/fallbacks/")) {
                    newFallbacks.addAll(Fallbacks.parseFile(id, e.getValue()));
                }
            } catch (Exception ex) {
                EclipseLog.warn("[voice] skipping malformed '{}': {}", path, String.valueOf(ex));
            }
        }
        // Rebuilt from scratch each reload, so a move whose file is gone disappears.
        moves = List.copyOf(newMoves);
        fallbacks = List.copyOf(newFallbacks);
        JsonObject directivesFile = files.get("voice/directives.json");
        directives = directivesFile != null ? DirectiveDeck.from(directivesFile) : DirectiveDeck.empty();

        // Ledger pieces: each becomes empty when its file is absent.
        mood = readBilingualMap(files.get("voice/mood.json"));
        antipatterns = readAntipatterns(files.get("voice/antipatterns.json"));
        JsonObject contractFile = files.get("ledger/contract.json");
        if (contractFile != null) {
            contract = Bilingual.of(contractFile);
        }
        hereClauses = readBilingualMap(files.get("ledger/here.json"));
        observedFormats = readBilingualMap(files.get("ledger/observed.json"));
        memoryLines = readBilingualMap(files.get("ledger/memory_lines.json"));
        himLines = readBilingualMap(files.get("ledger/him_lines.json"));
        questions = readQuestions(files.get("voice/questions.json"));
        warpPairs = readWarpPairs(files.get("voice/warp.json"));
        wantLines = readBilingualMap(files.get("voice/wants.json"));

        // Uses the normal card only; a blank monster card does not affect this flag.
        loaded = !card.body().isBlank() && !moves.isEmpty();
        EclipseLog.info("[voice] loaded {} move(s), {} authored line(s), {} memory phrasing(s){}",
                moves.size(), fallbacks.size(), memoryLines.size(),
                loaded ? "" : " — INCOMPLETE");
    }

    /** voice/questions.json: {@code {en,he,min_stage}} objects in file order. */
    private static List<Question> readQuestions(JsonObject o) {
        List<Question> out = new ArrayList<>();
        if (o == null) {
            // Returns an empty list for an absent file so callers never see null.
            return List.copyOf(out);
        }
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            // Keys starting with __ are authoring notes, and non-object values are skipped rather
            // than failing the file.
            if (e.getKey().startsWith("__") || !e.getValue().isJsonObject()) {
                continue;
            }
            JsonObject q = e.getValue().getAsJsonObject();
            Bilingual text = Bilingual.of(q);
            // Only questions with both languages are kept.
            if (!text.has(Tongue.Lang.EN) || !text.has(Tongue.Lang.HE)) {
                continue;
            }
            // A min_stage that is not a number drops only this question, as a malformed entry.
            int minStage;
            try {
                minStage = q.has("min_stage") ? q.get("min_stage").getAsInt() : 0;
            } catch (RuntimeException notANumber) {
                continue;
            }
            out.add(new Question(e.getKey(), text, minStage));
        }
        return List.copyOf(out);
    }

    /** voice/warp.json: per-lang arrays of {@code {from,to}} find/replace pairs (keys starting {@code __} are notes). */
    private static Map<String, List<String[]>> readWarpPairs(JsonObject o) {
        Map<String, List<String[]>> out = new LinkedHashMap<>();
        if (o == null) {
            return Map.copyOf(out);
        }
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            if (e.getKey().startsWith("__") || !e.getValue().isJsonArray()) {
                continue;
            }
            List<String[]> pairs = new ArrayList<>();
            for (JsonElement el : e.getValue().getAsJsonArray()) {
                if (!el.isJsonObject()) {
                    continue;
                }
                JsonObject p = el.getAsJsonObject();
                // from/to must both be primitives; a malformed pair is dropped on its own.
                if (!p.has("from") || !p.get("from").isJsonPrimitive()
                        || !p.has("to") || !p.get("to").isJsonPrimitive()) {
                    continue;
                }
                String from = p.get("from").getAsString();
                String to = p.get("to").getAsString();
                // Blank pairs and pairs whose from equals to are dropped; they would do nothing as
                // replacements.
                if (!from.isBlank() && !to.isBlank() && !from.equals(to)) {
                    pairs.add(new String[] { from, to });
                }
            }
            // A language whose array has no valid pairs still gets an entry, mapped to an empty
            // list.
            out.put(e.getKey(), List.copyOf(pairs));
        }
        return Map.copyOf(out);
    }

    /** Flatten a {@code {key: {en,he}}} object; empty when the file is absent. */
    private static Map<String, Bilingual> readBilingualMap(JsonObject o) {
        Map<String, Bilingual> out = new LinkedHashMap<>();
        if (o == null) {
            return Map.copyOf(out);
        }
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            if (e.getKey().startsWith("__") || !e.getValue().isJsonObject()) {
                // Map.copyOf rejects null keys and values; JSON keys are never null, and
                // Bilingual.of results are stored as returned.
                continue; // __-prefixed keys are authoring notes, not data
            }
            out.put(e.getKey(), Bilingual.of(e.getValue().getAsJsonObject()));
        }
        return Map.copyOf(out);
    }

    /**
     * antipatterns holds several category groups, each with per-language arrays;
     * they are collected flat per language in file order, lowercased.
     */
    private static Map<String, List<String>> readAntipatterns(JsonObject o) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        if (o == null) {
            return Map.copyOf(out);
        }
        // Every language gets an entry, possibly empty, so lookups by any known language find a
        // list.
        for (Tongue.Lang lang : Tongue.Lang.values()) {
            List<String> all = new ArrayList<>();
            for (Map.Entry<String, JsonElement> cat : o.entrySet()) {
                if (cat.getKey().startsWith("__") || !cat.getValue().isJsonObject()) {
                    continue;
                }
                JsonObject byLang = cat.getValue().getAsJsonObject();
                // An explicit JSON null or any other non-array value for a language is treated as
                // absent.
                if (byLang.has(lang.key()) && byLang.get(lang.key()).isJsonArray()) {
                    for (JsonElement el : byLang.getAsJsonArray(lang.key())) {
                        // Lowercased with the root locale so matching does not depend on the
                        // system locale; Hebrew entries have no case and pass through unchanged.
                        all.add(el.getAsString().toLowerCase(Locale.ROOT));
                    }
                }
            }
            out.put(lang.key(), List.copyOf(all));
        }
        return Map.copyOf(out);
    }
}
