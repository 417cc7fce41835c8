package com.solnolix.ai;

import com.solnolix.platform.ConfigStore;

import java.util.Locale;

/**
 * Configuration for the CLIENT-side voice conversation. The OpenAI-compatible
 * brain is OFF unless you give it an API key yourself.
 */
public final class AiConfig {

    public static final ConfigStore SPEC;
    private static final Client CLIENT;

    static {
        ConfigStore.Builder b = new ConfigStore.Builder();
        CLIENT = new Client(b);
        SPEC = b.build();
    }

    private AiConfig() {}

    public static boolean enabled() {
        // The master switch alone is not enough: a blank key also disables the paid brain, and so
        // does an unloaded config.
        return SPEC.isLoaded() && CLIENT.enabled.get() && !CLIENT.apiKey.get().isBlank();
    }

    /**
     * Whether our config has been loaded at all. Until it is, every other
     * value here is only a default.
     */
    public static boolean present() {
        // Callers can use this to tell a real false from a default reported before load.
        return SPEC.isLoaded();
    }

    public static String apiKey() { return CLIENT.apiKey.get(); }
    /**
     * A single trailing slash is cut, so callers can append "/path" without doubling it; only one
     * slash is removed.
     */
    public static String baseUrl() { return trimSlash(CLIENT.baseUrl.get()); }
    public static String chatModel() { return CLIENT.chatModel.get(); }
    public static String transcribeModel() { return CLIENT.transcribeModel.get(); }
    public static String ttsModel() { return CLIENT.ttsModel.get(); }
    public static String voice() { return CLIENT.voice.get(); }
    public static String voiceInstructions() { return CLIENT.voiceInstructions.get(); }
    public static int maxHistoryTurns() { return CLIENT.maxHistoryTurns.get(); }

    // FREE LOCAL BRAIN (Ollama). No key, no cost. "localhost" is rewritten to
    // 127.0.0.1 so the address is always IPv4.
    public static boolean ollamaEnabled() {
        return SPEC.isLoaded() && CLIENT.useLocalOllama.get();
    }
    public static String ollamaUrl() {
        return trimSlash(CLIENT.ollamaUrl.get()).replace("localhost", "127.0.0.1");
    }
    public static String ollamaModel() { return CLIENT.ollamaModel.get(); }

    // FREE GEMINI BRAIN (Google AI Studio). Free tier, no credit card needed.
    public static boolean geminiEnabled() {
        // A non-blank key alone turns Gemini on; there is no separate switch.
        return SPEC.isLoaded() && !CLIENT.geminiApiKey.get().isBlank();
    }
    public static String geminiApiKey() { return CLIENT.geminiApiKey.get(); }
    public static String geminiModel() { return CLIENT.geminiModel.get(); }
    public static String geminiBaseUrl() { return trimSlash(CLIENT.geminiBaseUrl.get()); }

    /** Use the free NATURAL neural voice (Microsoft Edge read-aloud). On by
     *  default, also before the config is loaded. */
    public static boolean naturalVoice() {
        // Reversed default: before load this reports true, unlike the cloud and local brain
        // checks, which report false.
        return !SPEC.isLoaded() || CLIENT.naturalVoice.get();
    }

    /** Listen to the player's speech (free, via Windows speech recognition). */
    public static boolean freeListeningEnabled() {
        // Also true before load, so listening is on until a loaded config says otherwise.
        return !SPEC.isLoaded() || CLIENT.enableFreeListening.get();
    }

    /**
     * Listen to the player's VOICE continuously, no key press. Off by default,
     * and off until the config is loaded.
     */
    public static boolean continuousListening() {
        return SPEC.isLoaded() && CLIENT.continuousListening.get();
    }

    // WHISPER.CPP -- accurate LOCAL dictation (Hebrew + English), no key and no
    // cost. Used only when both paths below are set.
    public static boolean whisperEnabled() {
        // Both paths must be non-blank; the paths are not checked for existence here.
        return SPEC.isLoaded() && !CLIENT.whisperExe.get().isBlank() && !CLIENT.whisperModel.get().isBlank();
    }
    public static String whisperExe() { return CLIENT.whisperExe.get(); }
    public static String whisperModel() { return CLIENT.whisperModel.get(); }
    public static String whisperLanguage() { return CLIENT.whisperLanguage.get(); }

    // -- THE DOLL: her own section. Behaviour lives here; her WORDS never do. ---

    /** The brain's hard deadline for one reply, in ms. On expiry she speaks an
     *  authored line instead. */
    public static int brainDeadlineMs() { return SPEC.isLoaded() ? CLIENT.brainDeadlineMs.get() : 6000; }

    /** Whether every reply is checked for claims about the player that nothing supports. */
    public static boolean verifyEnabled() { return !SPEC.isLoaded() || CLIENT.verifyEnabled.get(); }

    /** The extraction pass: when the free check flags a line, ask the local model
     *  to LIST what the line claims, then compare in code. */
    public static boolean extractionEnabled() { return SPEC.isLoaded() && CLIENT.extractionEnabled.get(); }

    /** How many remembered observations she may be shown in one prompt. */
    public static int observedMax() { return SPEC.isLoaded() ? CLIENT.observedMax.get() : 3; }

    /** Percent chance, once the bond is real, that she looks at you instead of answering. */
    public static int silenceChance() { return SPEC.isLoaded() ? CLIENT.silenceChance.get() : 7; }

    /** Chance one more line slips out a few seconds after she finished. */
    public static int afterthoughtChance() { return SPEC.isLoaded() ? CLIENT.afterthoughtChance.get() : 12; }

    /** Whether her model is ever asked to write Hebrew: "auto", "allow" or "never". */
    public static String hebrewFloor() {
        // Any other string is passed through as it stands; nothing here checks it against the
        // three names.
        return SPEC.isLoaded() ? CLIENT.hebrewFloor.get() : "auto";
    }

    /** How varied her wording is. */
    public static double dollTemperature() { return SPEC.isLoaded() ? CLIENT.temperature.get() : 0.85; }

    /** Keeps every word whose chance is at least this fraction of the BEST word's
     *  chance: the field widens when she is unsure and clamps when she is certain. */
    public static double dollMinP() { return SPEC.isLoaded() ? CLIENT.minP.get() : 0.06; }

    /** How hard she is told not to repeat herself. */
    public static double dollRepeatPenalty() { return SPEC.isLoaded() ? CLIENT.repeatPenalty.get() : 1.05; }

    /** Percent of turns that carry one small steering order, capped at 25 on a
     *  weak model. */
    public static int directiveChance() {
        int base = SPEC.isLoaded() ? CLIENT.directiveChance.get() : 55;
        // The cap applies to the configured value as well as the default, so 55 becomes 25 on a
        // small model and 10 stays 10.
        return weakModel() ? Math.min(base, 25) : base;
    }

    /** Whether the local model in use is a small one, judged from its name.
     *  Below 7B the model keeps her persona OR an order, not both. */
    public static boolean weakModel() {
        // Cloud brains are checked first; either one being active means the local model name is
        // never looked at.
        if (enabled() || geminiEnabled()) return false; // a cloud model is not small
        // Lower-cased with the ROOT locale, so the prefix checks behave the same under any system
        // locale.
        String model = OllamaClient.modelInUse().toLowerCase(Locale.ROOT);
        // Matched by name only: any tag of ":1b", ":2b" or ":3b", or one of these family prefixes,
        // counts as small, whatever its real size.
        return model.startsWith("llama3.2") || model.contains(":1b") || model.contains(":2b") || model.contains(":3b")
                || model.startsWith("phi3") || model.startsWith("tinyllama") || model.startsWith("smollm");
    }

    /** Who she addresses in Hebrew, considered and said once.
     *
     *  Hebrew is gendered in the second person -- a verb addressed to you carries
     *  your sex -- and with nothing to go on the model guesses. "none" leaves it
     *  to the model. */
    public static String hebrewAddressLine() {
        // An unloaded config falls back to "male", the same as the configured default.
        String v = SPEC.isLoaded() ? CLIENT.hebrewAddress.get() : "male";
        if ("female".equalsIgnoreCase(v)) return "השחקן היא נקבה. את פונה אליה תמיד בלשון נקבה.";
        // An empty line means no address sentence is given, so the model decides.
        if ("none".equalsIgnoreCase(v))   return "";
        // Any value other than "female" or "none" lands here, including typos, so the fallback is
        // male address.
        return "השחקן הוא זכר. את פונה אליו תמיד בלשון זכר.";
    }

    /** The config values, defined into the given builder. */
    public static final class Client {
        public final ConfigStore.BooleanValue enabled;
        public final ConfigStore.StringValue apiKey;
        public final ConfigStore.StringValue baseUrl;
        public final ConfigStore.StringValue chatModel;
        public final ConfigStore.StringValue transcribeModel;
        public final ConfigStore.StringValue ttsModel;
        public final ConfigStore.StringValue voice;
        public final ConfigStore.StringValue voiceInstructions;

        public final ConfigStore.IntValue maxHistoryTurns;

        // Local, free brain (Ollama). On by default.
        public final ConfigStore.BooleanValue useLocalOllama;
        public final ConfigStore.StringValue ollamaUrl;
        public final ConfigStore.StringValue ollamaModel;

        // Free Google Gemini brain. Needs a (free, no-card) key from AI Studio.
        public final ConfigStore.StringValue geminiApiKey;
        public final ConfigStore.StringValue geminiModel;
        public final ConfigStore.StringValue geminiBaseUrl;

        // Free natural neural voice via Microsoft Edge read-aloud (key-less).
        public final ConfigStore.BooleanValue naturalVoice;

        // Free speech RECOGNITION via the built-in Windows speech engine.
        public final ConfigStore.BooleanValue enableFreeListening;
        // Continuous, key-free listening. Off by default: see continuousListening().
        public final ConfigStore.BooleanValue continuousListening;

        // whisper.cpp local accurate dictation.
        public final ConfigStore.StringValue whisperExe;
        public final ConfigStore.StringValue whisperModel;
        public final ConfigStore.StringValue whisperLanguage;

        // Her mind.
        public final ConfigStore.IntValue brainDeadlineMs;
        public final ConfigStore.BooleanValue verifyEnabled;
        public final ConfigStore.BooleanValue extractionEnabled;
        public final ConfigStore.IntValue directiveChance;
        public final ConfigStore.IntValue observedMax;
        public final ConfigStore.IntValue silenceChance;
        public final ConfigStore.IntValue afterthoughtChance;
        public final ConfigStore.StringValue hebrewFloor;
        public final ConfigStore.StringValue hebrewAddress;
        public final ConfigStore.DoubleValue temperature;
        public final ConfigStore.DoubleValue minP;
        public final ConfigStore.DoubleValue repeatPenalty;

        /**
         * Each push opens a section and each pop closes it; the pairs must stay balanced, or later
         * keys nest under the wrong section.
         */
        Client(ConfigStore.Builder b) {
            b.comment("Voice conversation with the Doll via an OpenAI-compatible API.",
                      "CLIENT-side and OFF by default. You must supply your own API key.").push("ai");
            this.enabled = b.comment("Master switch. Set true and fill apiKey to talk to the Doll.")
                .define("enabled", false);
            this.apiKey = b.comment("Your OpenAI API key (sk-...). Stored locally in this file only.")
                .define("apiKey", "");
            this.baseUrl = b.comment("API base URL. Change for an OpenAI-compatible provider/proxy.")
                .define("baseUrl", "https://api.openai.com/v1");
            this.chatModel = b.define("chatModel", "gpt-4o-mini");
            this.transcribeModel = b.comment("Speech-to-text model: gpt-4o-mini-transcribe, gpt-4o-transcribe, or whisper-1.")
                .define("transcribeModel", "gpt-4o-mini-transcribe");
            this.ttsModel = b.define("ttsModel", "gpt-4o-mini-tts");
            this.voice = b.comment("A soft, light voice suits the doll: coral, shimmer, nova, sage, fable.")
                .define("voice", "coral");
            this.voiceInstructions = b.comment("How the doll should sound (gpt-4o-mini-tts is steerable).")
                .define("voiceInstructions", "Speak like a small, shy, hand-made doll: soft, childlike, "
                    + "curious and gentle, a little slow, and quietly unsettling. Almost a whisper.");
            this.maxHistoryTurns = b.comment("How many past exchanges to remember in a conversation.")
                .defineInRange("maxHistoryTurns", 8, 0, 40);
            b.pop();

            b.comment("FREE local brain via Ollama (ollama.com). No key, no cost — install Ollama and",
                      "pull a model, then the mod finds it AUTOMATICALLY.",
                      "RECOMMENDED: 'ollama pull qwen2.5:7b' (about 4.7 GB).",
                      "SEVEN BILLION PARAMETERS IS THE FLOOR, and it is measured, not a taste:",
                      "below it she stops inventing but starts reciting the prompt back at you.",
                      "A 4B recited its own mood and weather tags — answering 'Prickly.' or",
                      "'Dark. Dry.' — on one English turn in four. A 3B could not write a",
                      "Hebrew sentence at all. She still works below the floor (the mod",
                      "simplifies her prompt and falls back to her hand-written lines),",
                      "just less well.",
                      "No Ollama installed? The doll still works, with her authored lines.",
                      "TIP for friends on one LAN: point ollamaUrl at the host's PC",
                      "(http://<host-ip>:11434) and one installed brain serves everyone.").push("local");
            this.useLocalOllama = b.define("useLocalOllama", true);
            // The default is a literal IPv4 address; ollamaUrl() rewrites "localhost" anyway.
            this.ollamaUrl = b.comment("Ollama address. Keep 127.0.0.1 (IPv4) — 'localhost' can fail via IPv6.")
                .define("ollamaUrl", "http://127.0.0.1:11434");
            this.ollamaModel = b.comment("The model she thinks with. If it is not pulled, the mod picks the",
                      "best chat model you DO have and says so in the log — it no longer takes",
                      "whatever happens to be first, which on a dev machine is a code model",
                      "followed by an embedding model that cannot answer at all.", "",
                      "CHANGE THIS IF YOU TALK TO HER IN HEBREW (or another language that is",
                      "not English), OR IF YOUR GRAPHICS CARD HAS ROOM. Use 'gemma3:12b'",
                      "(about 7.6 GB) or 'gemma3:27b' (about 17 GB).",
                      "The default is honest but limited: measured, qwen2.5:7b answers every",
                      "English turn in about a fifth of a second and never invents a memory,",
                      "but on a HEBREW turn it runs out of Hebrew and one of her hand-written",
                      "lines is spoken instead about a third of the time. gemma3:27b needed",
                      "no hand-written line at all, in either language.",
                      "Smaller is NOT the answer: every model below 7B that was tried either",
                      "read its own notes aloud or answered in single disconnected words.",
                      "If your card cannot hold a 7B, turning the local brain OFF is the better",
                      "trade — her authored lines are written by hand and always in character.")
                .define("ollamaModel", "qwen2.5:7b");
            b.pop();

            b.comment("FREE Google Gemini brain — smart replies at no cost.",
                      "Get a key at aistudio.google.com (NO credit card needed), paste it below.",
                      "IMPORTANT: do NOT enable billing on the Google project, or the free tier is lost.").push("gemini");
            this.geminiApiKey = b.comment("Your free Gemini API key. Leave empty to disable.")
                .define("geminiApiKey", "");
            this.geminiModel = b.comment("Free models: gemini-2.0-flash, gemini-1.5-flash.")
                .define("geminiModel", "gemini-2.0-flash");
            this.geminiBaseUrl = b.comment("API base URL. Change for a Gemini-compatible proxy.")
                .define("geminiBaseUrl", "https://generativelanguage.googleapis.com/v1beta");
            b.pop();

            b.comment("Her NATURAL voice — free neural speech from Microsoft's Edge read-aloud",
                      "service (the same voices Edge uses to read pages aloud). No key, no",
                      "account: only the SPOKEN TEXT is sent, nothing else. Needs internet;",
                      "whenever the service is unreachable she falls back to the offline",
                      "Windows voice on her own. Set false for the fully-offline Windows voice.").push("voice");
            this.naturalVoice = b.define("naturalVoice", true);
            b.pop();

            b.comment("FREE listening — the doll HEARS you through Windows' built-in speech",
                      "recognition (no key, no cost). Hold the Talk key, speak, then release.",
                      "Needs a free brain (Gemini or Ollama) enabled so she can reply to what",
                      "you actually said; otherwise she just speaks on her own.").push("listening");
            this.enableFreeListening = b.define("enableFreeListening", true);
            this.continuousListening = b.comment("Talk to her like a person — no key press. When she is near, the mod listens",
                      "for your VOICE (simple energy detection; audio is processed locally and is",
                      "never recorded to disk). OFF by default out of respect for your microphone:",
                      "set true to enable. The Talk key (V) always works either way.")
                .define("continuousListening", false);
            b.pop();

            b.comment("FREE ACCURATE listening via whisper.cpp (local, no key) — understands Hebrew AND",
                      "English, far more accurately than the Windows recognizer. Download a build from",
                      "github.com/ggerganov/whisper.cpp/releases (whisper-bin-x64.zip) and a multilingual",
                      "model (ggml-base.bin) from huggingface.co/ggerganov/whisper.cpp, then set the two",
                      "full paths below. Leave empty to fall back to the Windows recognizer (English only).").push("whisper");
            this.whisperExe = b.comment("Full path to whisper-cli.exe (older builds are named main.exe).")
                .define("whisperExe", "");
            this.whisperModel = b.comment("Full path to the ggml model .bin (use ggml-base.bin for Hebrew+English).")
                .define("whisperModel", "");
            this.whisperLanguage = b.comment("Language: 'auto' (detect Hebrew/English), 'he', or 'en'.")
                .define("whisperLanguage", "auto");
            b.pop();

            // ----- HER MIND -------------------------------------------------------
            b.comment("HER MIND. How she is grounded, checked and sampled.",
                      "Her WORDS are not here: they live in the mod's own",
                      "assets/solnolix/voice/*.json, and you can override any of them by",
                      "copying the file into config/solnolix/voice/ and pressing F3+T in",
                      "game — no rebuild, no resource pack.").push("doll");

            this.brainDeadlineMs = b.comment("Hard wall clock for one reply, in ms. On expiry she speaks an authored",
                      "line instead and the slow answer is thrown away. 6s is generous for a 7B",
                      "on a normal PC and still shorter than a player's patience.")
                .defineInRange("brainDeadlineMs", 6000, 500, 60000);

            this.verifyEnabled = b.comment("Check every reply for claims about you that nothing supports. This is what",
                      "stops her saying 'what a beautiful thing you built' about a thing you never",
                      "built. Turn it off only to see what she would have said.")
                .define("verifyEnabled", true);

            this.extractionEnabled = b.comment("When the free check flags a line, ask the local model to LIST what the line",
                      "claims, then compare in code. One extra short call, ~12% of turns. Local",
                      "Ollama only — it is never worth a paid token.")
                .define("extractionEnabled", true);

            this.directiveChance = b.comment("Percent of turns that get one steering order (ask something back, push back,",
                      "answer in two words, say nothing). Drop to ~25 on a model below 7B: a small",
                      "model cannot hold an order and a persona at the same time.")
                .defineInRange("directiveChance", 55, 0, 100);

            this.observedMax = b.comment("How many remembered things she may be shown per turn. Three is enough for a",
                      "sentence and small enough that she does not recite. Two below 7B.")
                .defineInRange("observedMax", 3, 0, 6);

            this.silenceChance = b.comment("Percent chance she simply looks at you instead of answering, once the bond",
                      "is real (stage 4+). Silence is part of how she talks.")
                .defineInRange("silenceChance", 7, 0, 50);

            this.afterthoughtChance = b.comment("Percent chance one more small line slips out a few seconds after she",
                      "finished — the double-text. Moods bend this up and down on their own.")
                .defineInRange("afterthoughtChance", 12, 0, 60);

            this.hebrewFloor = b.comment("Whether the local model may WRITE Hebrew: 'auto' (decide from the model",
                      "name), 'allow', or 'never'. Measured: a 3B produces no Hebrew sentence at",
                      "all and a 7B leaks Chinese into about half. On 'never' a Hebrew turn goes",
                      "straight to her hand-written Hebrew lines, which are better anyway.")
                .define("hebrewFloor", "auto");

            this.hebrewAddress = b.comment("Hebrew conjugates every verb addressed to you, and with nothing to go on the",
                      "models guess — and guess wrong, which is the opposite of a doll who",
                      "remembers you. So she is told once, consistently. 'male', 'female', or",
                      "'none' to say nothing and let the model guess.")
                .define("hebrewAddress", "male");

            this.temperature = b.comment("How varied her wording is. 0.85 with minP 0.06 keeps her surprising without",
                      "letting her wander. The sampler never caused and never cured the invented",
                      "memories — the prompt did both — but it is what stops her sounding like a",
                      "recording of her own examples.")
                .defineInRange("temperature", 0.85, 0.0, 2.0);

            this.minP = b.comment("Keeps every candidate word above minP x (the best word's chance): the field",
                      "widens when she is unsure and clamps when she is certain. Leave topP alone —",
                      "stacking the two truncates twice.")
                .defineInRange("minP", 0.06, 0.0, 1.0);

            this.repeatPenalty = b.comment("1.05, and not higher. Above about 1.1 a model starts avoiding common words",
                      "it needs, which in a character reads as brain damage.")
                .defineInRange("repeatPenalty", 1.05, 1.0, 2.0);

            // Closes the "doll" section; it must come before SPEC is built in the static block.
            b.pop();
        }
    }

    /**
     * Expects a non-null string; an empty string is returned unchanged.
     */
    private static String trimSlash(String s) {
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }
}
