// Stand-in for the outside AI services: Ollama, the OpenAI-compatible API and Gemini, on one local HTTP server.
package services;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AiServer {

    static final String OLLAMA_MODEL = "qwen2.5:7b";

    private final HttpServer http;
    private final ExecutorService pool;

    private AiServer(HttpServer http, ExecutorService pool) {
        this.http = http;
        this.pool = pool;
    }

    public static AiServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "AiServer");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", AiServer::handle);
        http.start();
        return new AiServer(http, pool);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 11434;
        AiServer s = start(port);
        System.out.println("AI stand-in listening on http://127.0.0.1:" + s.port()
                + " (Ollama /api, OpenAI-compatible /v1, Gemini /v1beta)");
    }

    private record Answer(int status, String type, byte[] body) {
        static Answer json(int status, JsonElement body) {
            return new Answer(status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static final class Refused extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Answer a;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.equals("/api/tags") && method.equals("GET")) a = ollamaTags();
            else if (path.equals("/api/chat") && method.equals("POST")) a = ollamaChat(body);
            else if (path.equals("/v1/chat/completions") && method.equals("POST")) a = openAiChat(ex, body);
            else if (path.equals("/v1/audio/transcriptions") && method.equals("POST")) a = openAiTranscribe(ex, body);
            else if (path.equals("/v1/audio/speech") && method.equals("POST")) a = openAiSpeech(ex, body);
            else if (path.startsWith("/v1beta/models/") && path.endsWith(":generateContent") && method.equals("POST")) {
                a = gemini(ex, path, body);
            } else a = error(path, 404, "no such endpoint: " + method + " " + path);
        } catch (Refused r) {
            a = error(path, r.status, r.getMessage());
        } catch (Exception | Error e) {
            a = error(path, 500, e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        ex.getResponseHeaders().set("Content-Type", a.type());
        ex.sendResponseHeaders(a.status(), a.body().length == 0 ? -1 : a.body().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(a.body());
        }
    }

    private static Answer error(String path, int status, String message) {
        JsonObject o = new JsonObject();
        if (path.startsWith("/api/")) {
            o.addProperty("error", message);
        } else {
            JsonObject e = new JsonObject();
            e.addProperty("message", message);
            if (path.startsWith("/v1beta/")) {
                e.addProperty("code", status);
                e.addProperty("status", status == 400 ? "INVALID_ARGUMENT" : status == 403 ? "PERMISSION_DENIED"
                        : status == 404 ? "NOT_FOUND" : "INTERNAL");
            } else {
                e.addProperty("type", status / 100 == 4 ? "invalid_request_error" : "server_error");
            }
            o.add("error", e);
        }
        return Answer.json(status, o);
    }

    private static JsonObject parse(byte[] body) throws Refused {
        try {
            return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            throw new Refused(400, "the body is not a JSON object");
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /**
     * The model list is fixed to OLLAMA_MODEL with set details, while Ollama itself lists whatever
     * models have been pulled locally.
     */
    private static Answer ollamaTags() {
        JsonObject details = new JsonObject();
        details.addProperty("format", "gguf");
        details.addProperty("family", "qwen2");
        JsonArray families = new JsonArray();
        families.add("qwen2");
        details.add("families", families);
        details.addProperty("parameter_size", "7.6B");
        JsonObject m = new JsonObject();
        m.addProperty("name", OLLAMA_MODEL);
        m.addProperty("model", OLLAMA_MODEL);
        m.add("details", details);
        JsonArray models = new JsonArray();
        models.add(m);
        JsonObject o = new JsonObject();
        o.add("models", models);
        return Answer.json(200, o);
    }

    private static Answer ollamaChat(byte[] body) throws Refused {
        JsonObject req = parse(body);
        String model = str(req, "model");
        if (!model.equals(OLLAMA_MODEL)) throw new Refused(404, "model \"" + model + "\" not found, try pulling it first");
        Chat chat = chat(req.getAsJsonArray("messages"));
        String reply = ReplyMaker.answer(chat.system, chat.history, chat.user);
        // Only the stop option is applied, with each stop string cutting the reply at its first
        // match; temperature and the other sampling options are ignored, unlike Ollama.
        JsonObject options = req.getAsJsonObject("options");
        if (options != null && options.has("stop")) {
            for (JsonElement s : options.getAsJsonArray("stop")) {
                int at = reply.indexOf(s.getAsString());
                if (at >= 0) reply = reply.substring(0, at);
            }
        }
        JsonObject msg = new JsonObject();
        msg.addProperty("role", "assistant");
        msg.addProperty("content", reply);
        JsonObject o = new JsonObject();
        o.addProperty("model", model);
        o.addProperty("created_at", Instant.now().toString());
        o.add("message", msg);
        // One complete object is always returned, so the request's stream flag is ignored, whereas
        // Ollama streams the chat unless stream is false.
        o.addProperty("done", true);
        o.addProperty("done_reason", "stop");
        return Answer.json(200, o);
    }

    private record Chat(String system, List<String[]> history, String user) {}

    private static Chat chat(JsonArray messages) throws Refused {
        if (messages == null || messages.isEmpty()) throw new Refused(400, "messages is empty");
        StringBuilder system = new StringBuilder();
        List<String[]> turns = new ArrayList<>();
        for (JsonElement e : messages) {
            JsonObject m = e.getAsJsonObject();
            String role = str(m, "role");
            String content = str(m, "content");
            if (role.equals("system")) {
                if (system.length() > 0) system.append('\n');
                system.append(content);
            } else {
                turns.add(new String[] {role, content});
            }
        }
        String user = "";
        if (!turns.isEmpty() && turns.get(turns.size() - 1)[0].equals("user")) {
            user = turns.remove(turns.size() - 1)[1];
        }
        return new Chat(system.toString(), turns, user);
    }

    private static void bearer(HttpExchange ex) throws Refused {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // Any non-blank key is accepted, while OpenAI checks the key itself and rejects one it
        // does not know.
        if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
            throw new Refused(401, "no API key: send Authorization: Bearer <key>");
        }
    }

    private static Answer openAiChat(HttpExchange ex, byte[] body) throws Refused {
        bearer(ex);
        JsonObject req = parse(body);
        Chat chat = chat(req.getAsJsonArray("messages"));
        String reply = ReplyMaker.answer(chat.system, chat.history, chat.user);
        JsonObject msg = new JsonObject();
        msg.addProperty("role", "assistant");
        msg.addProperty("content", reply);
        JsonObject choice = new JsonObject();
        choice.addProperty("index", 0);
        choice.add("message", msg);
        choice.addProperty("finish_reason", "stop");
        JsonArray choices = new JsonArray();
        choices.add(choice);
        // The model name is echoed back unchecked, and the reply has no id or usage counts, both
        // of which OpenAI includes.
        JsonObject o = new JsonObject();
        o.addProperty("object", "chat.completion");
        o.addProperty("created", Instant.now().getEpochSecond());
        o.addProperty("model", str(req, "model"));
        o.add("choices", choices);
        return Answer.json(200, o);
    }

    private static Answer openAiTranscribe(HttpExchange ex, byte[] body) throws Exception {
        bearer(ex);
        Map<String, byte[]> form = multipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
        if (!form.containsKey("file")) throw new Refused(400, "the form has no file");
        if (!form.containsKey("model")) throw new Refused(400, "the form has no model");
        String text;
        try {
            text = Speech.transcribe(form.get("file"));
        } catch (IOException e) {
            if (e.getMessage() != null && e.getMessage().startsWith("not a readable audio file")) throw new Refused(400, e.getMessage());
            throw e;
        }
        JsonObject o = new JsonObject();
        o.addProperty("text", text);
        return Answer.json(200, o);
    }

    private static Answer openAiSpeech(HttpExchange ex, byte[] body) throws Exception {
        bearer(ex);
        JsonObject req = parse(body);
        String input = str(req, "input");
        if (input.isBlank()) throw new Refused(400, "input is empty");
        String format = str(req, "response_format");
        // A missing response_format gives WAV here, while OpenAI defaults to mp3; the voice and
        // model fields, which OpenAI requires, are never read.
        if (!format.isEmpty() && !format.equals("wav")) throw new Refused(400, "response_format " + format + " is not offered here (wav)");
        return new Answer(200, "audio/wav", Speech.synthesize(input, ReplyMaker.hasHebrew(input)));
    }

    static Map<String, byte[]> multipart(String contentType, byte[] body) throws Refused {
        if (contentType == null || !contentType.startsWith("multipart/form-data") || !contentType.contains("boundary=")) {
            throw new Refused(400, "expected multipart/form-data with a boundary");
        }
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].trim();
        if (boundary.startsWith("\"") && boundary.endsWith("\"")) boundary = boundary.substring(1, boundary.length() - 1);
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> out = new HashMap<>();
        int at = indexOf(body, delim, 0);
        if (at < 0) throw new Refused(400, "the boundary is not in the body");
        at += delim.length;
        while (at + 1 < body.length && !(body[at] == '-' && body[at + 1] == '-')) {
            int headStart = at + 2;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            if (headEnd < 0) throw new Refused(400, "a form part has no header end");
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            int end = indexOf(body, next, headEnd + 4);
            if (end < 0) throw new Refused(400, "a form part has no closing boundary");
            String name = null;
            for (String h : head.split("\r\n")) {
                if (h.toLowerCase().startsWith("content-disposition:")) {
                    int n = h.indexOf("name=\"");
                    if (n >= 0) name = h.substring(n + 6, h.indexOf('"', n + 6));
                }
            }
            if (name != null) out.put(name, java.util.Arrays.copyOfRange(body, headEnd + 4, end));
            at = end + next.length;
        }
        return out;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static Answer gemini(HttpExchange ex, String path, byte[] body) throws Exception {
        // The key is read only from the key query parameter; Gemini also accepts it in an
        // x-goog-api-key header, which this stub ignores, and any non-blank key passes.
        String query = ex.getRequestURI().getRawQuery();
        String key = "";
        if (query != null) {
            for (String kv : query.split("&")) {
                if (kv.startsWith("key=")) key = URLDecoder.decode(kv.substring(4), StandardCharsets.UTF_8);
            }
        }
        if (key.isBlank()) throw new Refused(403, "Method doesn't allow unregistered callers. Please use an API key.");
        String model = path.substring("/v1beta/models/".length(), path.length() - ":generateContent".length());
        JsonObject req = parse(body);
        JsonObject sys = req.has("system_instruction") ? req.getAsJsonObject("system_instruction")
                : req.getAsJsonObject("systemInstruction");
        String system = sys == null ? "" : texts(sys.getAsJsonArray("parts"));
        JsonArray contents = req.getAsJsonArray("contents");
        if (contents == null || contents.isEmpty()) throw new Refused(400, "contents is empty");
        List<String[]> history = new ArrayList<>();
        for (int i = 0; i < contents.size() - 1; i++) {
            JsonObject c = contents.get(i).getAsJsonObject();
            history.add(new String[] {str(c, "role").equals("model") ? "assistant" : "user", texts(c.getAsJsonArray("parts"))});
        }
        JsonArray lastParts = contents.get(contents.size() - 1).getAsJsonObject().getAsJsonArray("parts");
        String user = texts(lastParts);
        byte[] audio = audio(lastParts);
        // When the last turn carries audio, its transcript replaces that turn's text parts, so a
        // prompt sent with the audio is dropped, whereas Gemini reads both.
        if (audio != null) {
            try {
                user = Speech.transcribe(audio);
            } catch (IOException e) {
                if (e.getMessage() != null && e.getMessage().startsWith("not a readable audio file")) throw new Refused(400, e.getMessage());
                throw e;
            }
        }
        String reply = ReplyMaker.answer(system, history, user);
        JsonObject part = new JsonObject();
        part.addProperty("text", reply);
        JsonArray parts = new JsonArray();
        parts.add(part);
        JsonObject content = new JsonObject();
        content.add("parts", parts);
        content.addProperty("role", "model");
        JsonObject cand = new JsonObject();
        cand.add("content", content);
        cand.addProperty("finishReason", "STOP");
        cand.addProperty("index", 0);
        JsonArray cands = new JsonArray();
        cands.add(cand);
        JsonObject o = new JsonObject();
        o.add("candidates", cands);
        o.addProperty("modelVersion", model);
        return Answer.json(200, o);
    }

    private static String texts(JsonArray parts) {
        StringBuilder sb = new StringBuilder();
        if (parts == null) return "";
        for (JsonElement e : parts) {
            JsonObject p = e.getAsJsonObject();
            if (p.has("text")) {
                if (sb.length() > 0) sb.append('\n');
                sb.append(p.get("text").getAsString());
            }
        }
        return sb.toString();
    }

    private static byte[] audio(JsonArray parts) throws Refused {
        if (parts == null) return null;
        for (JsonElement e : parts) {
            JsonObject p = e.getAsJsonObject();
            JsonObject inline = p.has("inline_data") ? p.getAsJsonObject("inline_data") : p.getAsJsonObject("inlineData");
            if (inline == null) continue;
            String mime = inline.has("mime_type") ? str(inline, "mime_type") : str(inline, "mimeType");
            if (!mime.startsWith("audio/")) continue;
            try {
                return Base64.getDecoder().decode(str(inline, "data"));
            } catch (IllegalArgumentException bad) {
                throw new Refused(400, "inline_data is not base64");
            }
        }
        return null;
    }
}
