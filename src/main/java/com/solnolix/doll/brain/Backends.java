package com.solnolix.doll.brain;

import com.solnolix.ai.AiConfig;
import com.solnolix.ai.GeminiClient;
import com.solnolix.ai.OllamaClient;
import com.solnolix.ai.OpenAiClient;
import com.solnolix.doll.tongue.Tongue;
import com.solnolix.doll.voice.VoiceLibrary;

import java.util.ArrayList;
import java.util.List;

/**
 * The three ways her words are produced — an OpenAI-compatible model,
 * Gemini, and local Ollama — and the decisions that travel with them: which
 * model is in use, the Hebrew floor, and the extraction step. One fixed
 * priority among the backends. Every call blocks.
 */
public final class Backends {

    /**
     * Stop sequences cut generation when the model starts writing another speaker's turn.
     */
    private static final List<String> STOP = List.of("\nHIM:", "\nYOU:", "\n<START>", "\nDoll:", "\nהבובה:");

    private Backends() {}

    /** Generation options for the Ollama backend. */
    public record Options(
            double temperature, double minP, double repeatPenalty, int repeatLastN,
            int numPredict, int numCtx, List<String> stop) {}

    /** The generation options of a voice turn; afterthoughts get a shorter budget. */
    private static Options voiceOptions(Ask.Kind kind) {
        // Afterthoughts are capped at 48 predicted tokens against 80 for other kinds; the repeat
        // window is 256 and the context 4096.
        int predict = kind == Ask.Kind.AFTERTHOUGHT ? 48 : 80;
        return new Options(
                AiConfig.dollTemperature(), AiConfig.dollMinP(), AiConfig.dollRepeatPenalty(),
                256, predict, 4096, STOP);
    }

    /** True when any usable speaking backend is configured. */
    public static boolean available() {
        // Only Ollama is probed for reachability; the other two count as available once enabled.
        return AiConfig.enabled()
                || AiConfig.geminiEnabled()
                || AiConfig.ollamaEnabled() && OllamaClient.reachable();
    }

    /** The model id actually in use. */
    public static String modelInUse() {
        // Same priority as chat: OpenAI-compatible, then Gemini, then Ollama.
        if (AiConfig.enabled()) return AiConfig.chatModel();
        if (AiConfig.geminiEnabled()) return AiConfig.geminiModel();
        return OllamaClient.modelInUse();
    }

    /**
     * How well the backend can write Hebrew. A configured "allow" or "never"
     * wins; the OpenAI-compatible and Gemini backends count as fluent; an
     * Ollama model is judged by the voice card's lists.
     */
    public static Tongue.Floor hebrewFloor() {
        String forced = AiConfig.hebrewFloor();
        // The configured override is checked before availability, so "allow" or "never" apply even
        // with no backend.
        if ("allow".equalsIgnoreCase(forced)) return Tongue.Floor.FULL;
        if ("never".equalsIgnoreCase(forced)) return Tongue.Floor.ENGLISH_ONLY;
        if (!available()) return Tongue.Floor.NONE;
        if (AiConfig.enabled() || AiConfig.geminiEnabled()) return Tongue.Floor.FULL;
        String model = OllamaClient.modelInUse();
        // An Ollama model's floor comes from the card's full and English-only model lists, then is
        // announced.
        Tongue.Floor floor = Tongue.floorFor(model, VoiceLibrary.card(false).hebrewFull(), VoiceLibrary.card(false).hebrewEnglishOnly());
        Tongue.announce(model, floor);
        return floor;
    }

    /** Sends the assembled prompt to the backend in use. */
    public static String chat(Prompt.Assembled assembled, Ask.Kind kind, Tongue.Lang lang) throws Exception {
        if (AiConfig.enabled()) {
            return OpenAiClient.chat(assembled.system(), pairs(assembled.history()), assembled.user());
        }
        if (AiConfig.geminiEnabled()) {
            // Gemini gets the history folded into the system text instead of as role pairs.
            return GeminiClient.reply(assembled.system() + Prompt.historyFold(assembled.history(), lang), assembled.user());
        }
        return OllamaClient.reply(assembled.system(), assembled.user(), pairs(assembled.history()), voiceOptions(kind));
    }

    /** [heard, reply] — the one audio call (Gemini only); blocking. */
    public static String[] converse(String system, byte[] wav) throws Exception {
        return GeminiClient.converse(system, wav);
    }

    /**
     * The optional extraction pass: a second call over her reply that lists
     * candidate facts, one per line. Runs only on the Ollama backend; returns
     * an empty list when disabled or on failure.
     */
    public static List<String> extract(String reply) {
        // Extraction is skipped whenever a higher-priority backend is enabled, even if Ollama is
        // configured.
        if (!AiConfig.extractionEnabled() || AiConfig.enabled() || AiConfig.geminiEnabled()) return List.of();
        try {
            String raw = OllamaClient.reply(
                    VoiceLibrary.directives().payload("extract_system", Tongue.Lang.EN),
                    reply, null, new Options(0.0, 0.0, 1.0, 64, 32, 2048, List.of()));
            List<String> out = new ArrayList<>();
            for (String line : raw.split("\\r?\\n")) {
                // Strips list markers such as "- ", "* " or "2) " from the start of each line.
                String claim = line.trim().replaceAll("^[-*\\d.)\\s]+", "").trim();
                // Blank lines and the literal NONE are dropped, so an answer of NONE yields an
                // empty list.
                if (!claim.isEmpty() && !claim.equalsIgnoreCase("NONE")) out.add(claim);
            }
            return out;
        } catch (Exception extractionFailure) {
            // Any failure degrades to no facts rather than failing the turn.
            return List.of();
        }
    }

    private static List<String[]> pairs(List<Turn> history) {
        if (history == null || history.isEmpty()) return List.of();
        List<String[]> out = new ArrayList<>(history.size());
        // Each turn becomes a two-element pair of role and text, in history order.
        for (Turn t : history) out.add(new String[]{ t.role(), t.text() });
        return out;
    }

}
