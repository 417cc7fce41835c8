package com.solnolix.ai;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solnolix.doll.brain.Backends;
import com.solnolix.util.EclipseLog;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

/**
 * Minimal client for Ollama's local HTTP API ({@code POST /api/chat}, JDK {@link HttpClient}).
 *
 * <p>{@link #reachable()} is a fast, cached, non-blocking probe, so callers never stall on a local server
 * that isn't running. {@link #reply} does the actual generation and throws {@link IOException} on failure
 * so the caller can fall back.
 *
 * <p><b>Model selection.</b> {@link #reachable()} doubles as the capability probe: it reads {@code /api/tags},
 * checks whether the configured model is pulled (warning with a pull hint if it isn't), and otherwise picks
 * a usable chat model. The probe runs on a background daemon thread.
 */
public final class OllamaClient {
    private static final HttpClient HTTP = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(5))
        .build();

    /**
     * These are volatile because the probe thread writes them and caller threads read them.
     */
    private static volatile boolean reachable = false;   // cached result of the last probe
    private static volatile String discoveredModel = ""; // whichever installed chat model we settled on
    private static volatile long lastProbeMs = 0L;
    private static volatile boolean probing = false;

    private OllamaClient() {
    }

    /** Fast, cached health check. Kicks the discovery probe at most every ~20s in the background. */
    public static boolean reachable() {
        long now = System.currentTimeMillis();
        // A new probe starts only when none is running and more than 20 s have passed since the
        // last one finished. lastProbeMs is set when a probe completes, so the very first call
        // always starts one because lastProbeMs begins at 0.
        if (!probing && now - lastProbeMs > 20_000L) {
            probing = true;
            try {
                Thread t = new Thread(OllamaClient::probe, "Eclipse-OllamaProbe");
                t.setDaemon(true);
                t.start();
            } catch (Throwable th) {
                // If the thread can't be created, clear the flag so a later call can try again
                // instead of waiting forever.
                probing = false;
            }
        }
        // This returns the previous probe's result, not the one just started. The first call
        // therefore reports false until a background probe has finished.
        return reachable;
    }

    /** Force a synchronous probe. */
    public static boolean probeNow() {
        // This runs on the caller's thread and can block for up to the 5 s connect timeout plus
        // the 3 s request timeout. It ignores the 20 s throttle and the probing flag.
        probe();
        return reachable;
    }

    /** The chat model in use: the discovered one, or the configured one until a probe has found any. */
    public static String modelInUse() {
        // Before any probe finds a model, or after one finds none, this falls back to the
        // configured name.
        String m = discoveredModel;
        return m.isBlank() ? AiConfig.ollamaModel() : m;
    }

    private static void probe() {
        try {
            HttpRequest req = HttpRequest.newBuilder(URI.create(AiConfig.ollamaUrl() + "/api/tags"))
                .timeout(Duration.ofSeconds(3))
                .GET()
                .build();
            HttpResponse<String> res = HTTP.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (res.statusCode() / 100 != 2) {
                reachable = false;
                return;
            }
            JsonArray models = JsonParser.parseString(res.body()).getAsJsonObject().getAsJsonArray("models");
            String wanted = AiConfig.ollamaModel();
            // Only the part before the first colon is kept, so "qwen2.5:7b" gives "qwen2.5". Any
            // pulled tag of that base, such as "qwen2.5:14b", then counts as installed.
            String base = wanted.contains(":") ? wanted.substring(0, wanted.indexOf(':')) : wanted;
            String installed = "";
            String firstChat = "";
            String preferred = "";
            for (int i = 0; models != null && i < models.size(); i++) {
                JsonObject m = models.get(i).getAsJsonObject();
                String name = m.get("name").getAsString();
                // Later matches overwrite earlier ones, so the last matching entry in the tag list
                // wins.
                if (name.equals(wanted) || name.startsWith(base + ":")) {
                    installed = name;
                }
                if (chatCapable(m, name)) {
                    if (firstChat.isEmpty()) {
                        firstChat = name;
                    }
                    if (preferred.isEmpty() && knownGood(name)) {
                        preferred = name;
                    }
                }
            }
            // Use the configured model when installed; otherwise a known-good chat model, else the first chat model.
            String chosen = !installed.isEmpty() ? installed : (!preferred.isEmpty() ? preferred : firstChat);
            // The warning is logged only when the fallback choice changes. This keeps repeated
            // probes every 20 s from logging it again.
            if (installed.isEmpty() && !chosen.isBlank() && !chosen.equals(discoveredModel)) {
                EclipseLog.warn("[voice] configured Ollama model '{}' is not pulled — falling back to '{}'. Run: ollama pull qwen2.5:7b",
                    wanted, chosen);
            }
            discoveredModel = chosen;
            // A server that answers but has no chat-capable model is treated as unreachable.
            reachable = !discoveredModel.isBlank();
        } catch (Exception e) {
            reachable = false;
        } finally {
            // This runs on failure too, so a failed probe is also retried only after another 20 s.
            lastProbeMs = System.currentTimeMillis();
            probing = false;
        }
    }

    /** True when the tag entry is a chat-capable model (not embedding-only / not a bert-family model). */
    private static boolean chatCapable(JsonObject entry, String name) {
        String low = name.toLowerCase(Locale.ROOT);
        // Names are checked first, so embedding models are excluded even when the entry has no
        // "details" or "families".
        if (low.contains("embed") || low.contains("bge-") || low.contains("minilm")) {
            return false;
        }
        JsonObject details = entry.getAsJsonObject("details");
        if (details != null && details.has("families") && details.get("families").isJsonArray()) {
            for (JsonElement el : details.getAsJsonArray("families")) {
                String fam = el.getAsString().toLowerCase(Locale.ROOT);
                if (fam.contains("bert") || fam.contains("embed")) { // bert / embedding families → not a generator
                    return false;
                }
            }
        }
        return true;
    }

    /** Chat models preferred as a fallback when the configured one isn't pulled. */
    private static boolean knownGood(String name) {
        String low = name.toLowerCase(Locale.ROOT);
        for (String good : new String[] {"qwen2.5:7b", "qwen2.5:14b", "qwen3", "gemma3", "llama3.1:8b", "mistral", "aya", "llama3.2"}) {
            // This is a case-insensitive prefix match, so "mistral" also accepts names like
            // "mistral-nemo". The model picked is the first one in tag-list order that matches any
            // prefix, not the first prefix in this array.
            if (low.startsWith(good)) {
                return true;
            }
        }
        return false;
    }

    /**
     * One chat completion. {@code history} is prior conversation as {@code [role, content]} pairs. Uses the
     * in-use (possibly auto-discovered) model.
     */
    public static String reply(String system, String user) throws IOException, InterruptedException {
        return reply(system, user, null);
    }

    public static String reply(String system, String user, List<String[]> history) throws IOException, InterruptedException {
        return reply(system, user, history, null);
    }

    /** Full chat completion with explicit {@link Backends.Options} (nullable → fixed default options). */
    public static String reply(String system, String user, List<String[]> history, Backends.Options opts) throws IOException, InterruptedException {
        JsonObject root = new JsonObject();
        root.addProperty("model", modelInUse());
        root.addProperty("stream", false);
        JsonObject options = new JsonObject();
        if (opts != null) {
            options.addProperty("temperature", opts.temperature());
            // min_p is sent only when it is positive; otherwise the server's own default applies.
            if (opts.minP() > 0) options.addProperty("min_p", opts.minP());
            options.addProperty("repeat_penalty", opts.repeatPenalty());
            options.addProperty("repeat_last_n", opts.repeatLastN());
            options.addProperty("num_predict", opts.numPredict());
            options.addProperty("num_ctx", opts.numCtx());
            JsonArray stop = new JsonArray();
            for (String s : opts.stop()) stop.add(s);
            // An empty stop list is left out entirely rather than sent as [].
            if (stop.size() > 0) options.add("stop", stop);
        } else {
            options.addProperty("temperature", 0.6); // defaults when no Options are passed
            options.addProperty("num_predict", 80);
        }
        root.add("options", options);
        JsonArray messages = new JsonArray();
        messages.add(message("system", system));
        if (history != null) {
            for (String[] turn : history) {
                // Turns that are null, shorter than two elements, or have blank content are
                // dropped. turn[0] is passed through unchanged as the role.
                if (turn != null && turn.length >= 2 && turn[1] != null && !turn[1].isBlank()) {
                    messages.add(message(turn[0], turn[1]));
                }
            }
        }
        messages.add(message("user", user));
        root.add("messages", messages);

        HttpRequest req = HttpRequest.newBuilder(URI.create(AiConfig.ollamaUrl() + "/api/chat"))
            .timeout(Duration.ofSeconds(40))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(root.toString(), StandardCharsets.UTF_8))
            .build();
        HttpResponse<String> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (resp.statusCode() / 100 != 2) {
            throw new IOException("ollama HTTP " + resp.statusCode() + " " + resp.body());
        }
        JsonObject o = JsonParser.parseString(resp.body()).getAsJsonObject();
        // With stream=false the whole reply arrives in message.content. A body without "message"
        // or "content" fails here with a runtime exception, not an IOException.
        return o.getAsJsonObject("message").get("content").getAsString().trim();
    }

    private static JsonObject message(String role, String content) {
        JsonObject m = new JsonObject();
        m.addProperty("role", role);
        m.addProperty("content", content);
        return m;
    }
}
