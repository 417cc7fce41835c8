/*
 * Sends JSON or multipart requests to three endpoints under the configured base URL, using one
 * shared HTTP client with bearer authorisation, and parses the answers. chat turns the system
 * text, the history turns and the user line into a messages array and returns the first choice's
 * content. transcribe wraps the WAV in a hand-built multipart form and returns its text field, and
 * speak returns the raw response bytes. All three go through send, which throws IOException on any
 * non-2xx status.
 */
package com.solnolix.ai;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.UUID;

/**
 * Minimal client for an OpenAI-compatible API at {@link AiConfig#baseUrl()}: chat completions,
 * audio transcriptions and audio speech. Every call blocks and throws {@link IOException} on a
 * non-2xx answer, so the caller can fall back.
 */
public final class OpenAiClient {
    /**
     * One client serves every call; connection setup is capped at 10 s, while send sets a separate
     * 40 s limit on each whole request.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .build();

    private OpenAiClient() {
    }

    /** Her reply to {@code user}, after the system text and the [role, content] history. */
    public static String chat(String system, List<String[]> history, String user) throws IOException, InterruptedException {
        JsonObject root = new JsonObject();
        root.addProperty("model", AiConfig.chatModel());
        JsonArray messages = new JsonArray();
        messages.add(message("system", system));
        if (history != null) {
            for (String[] turn : history) {
                // History turns that are null, have fewer than two entries, or have null or blank
                // content are skipped; turn[0] is passed on as the role as it stands.
                if (turn != null && turn.length >= 2 && turn[1] != null && !turn[1].isBlank()) {
                    messages.add(message(turn[0], turn[1]));
                }
            }
        }
        // The user line is added last, after the history, and it is added even when blank.
        messages.add(message("user", user));
        root.add("messages", messages);
        byte[] body = send("/chat/completions", "application/json", root.toString().getBytes(StandardCharsets.UTF_8));
        JsonObject o = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        // Reads choices[0].message.content; if those fields are absent, a runtime exception leaves
        // this method instead of IOException.
        return o.getAsJsonArray("choices").get(0).getAsJsonObject()
            .getAsJsonObject("message").get("content").getAsString().trim();
    }

    /** What was said in the WAV clip. */
    public static String transcribe(byte[] wav) throws IOException, InterruptedException {
        // A random boundary makes it unlikely that the delimiter matches bytes inside the WAV
        // data.
        String boundary = "eclipse-" + UUID.randomUUID();
        ByteArrayOutputStream form = new ByteArrayOutputStream();
        // The form has two parts: the model name as a text field, then the file part with its own
        // headers. The WAV bytes follow those headers unencoded.
        form.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"model\"\r\n\r\n"
            + AiConfig.transcribeModel() + "\r\n--" + boundary
            + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"speech.wav\"\r\n"
            + "Content-Type: audio/wav\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        form.writeBytes(wav);
        // The boundary with a trailing double dash closes the multipart body.
        form.writeBytes(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        byte[] body = send("/audio/transcriptions", "multipart/form-data; boundary=" + boundary, form.toByteArray());
        JsonObject o = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        // A reply without a text field yields an empty string rather than an exception.
        return o.has("text") ? o.get("text").getAsString().trim() : "";
    }

    /** {@code text} spoken in her configured voice, as WAV bytes. */
    public static byte[] speak(String text) throws IOException, InterruptedException {
        JsonObject root = new JsonObject();
        root.addProperty("model", AiConfig.ttsModel());
        root.addProperty("voice", AiConfig.voice());
        root.addProperty("input", text);
        root.addProperty("instructions", AiConfig.voiceInstructions());
        root.addProperty("response_format", "wav");
        return send("/audio/speech", "application/json", root.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] send(String path, String contentType, byte[] body) throws IOException, InterruptedException {
        HttpRequest req = HttpRequest.newBuilder(URI.create(AiConfig.baseUrl() + path))
            .timeout(Duration.ofSeconds(40))
            .header("Authorization", "Bearer " + AiConfig.apiKey())
            .header("Content-Type", contentType)
            .POST(HttpRequest.BodyPublishers.ofByteArray(body))
            .build();
        HttpResponse<byte[]> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofByteArray());
        // Integer division groups status codes by hundreds: 204 gives 2 and passes, while 404
        // gives 4 and throws. The error body is decoded as UTF-8 into the message.
        if (resp.statusCode() / 100 != 2) {
            throw new IOException("openai HTTP " + resp.statusCode() + " " + new String(resp.body(), StandardCharsets.UTF_8));
        }
        return resp.body();
    }

    private static JsonObject message(String role, String content) {
        JsonObject m = new JsonObject();
        m.addProperty("role", role);
        m.addProperty("content", content);
        return m;
    }
}
