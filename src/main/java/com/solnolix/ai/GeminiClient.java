package com.solnolix.ai;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

/**
 * Minimal client for the Gemini {@code generateContent} REST API.
 *
 * <p>Calls block until the API answers; run them from a background thread.
 */
public final class GeminiClient {

	/**
	 * One shared client is reused across all calls. Only the connection has a 10-second limit
	 * here; each request sets its own overall timeout.
	 */
	private static final HttpClient HTTP = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(10))
			.build();

	private GeminiClient() {
	}

	/** Text-in/text-out: a single reply to one user message. */
	public static String reply(String persona, String userText)
			throws IOException, InterruptedException {
		JsonObject root = new JsonObject();

		JsonObject systemInstruction = new JsonObject();
		systemInstruction.add("parts", partsOf(persona));
		root.add("system_instruction", systemInstruction);

		JsonArray contents = new JsonArray();
		JsonObject turn = new JsonObject();
		turn.addProperty("role", "user");
		turn.add("parts", partsOf(userText));
		contents.add(turn);
		root.add("contents", contents);

		// Replies are capped at 120 output tokens.
		root.add("generationConfig", generationConfig(0.7, 120, null));
		return generate(root);
	}

	/**
	 * Audio-in conversation: the model hears the player and answers in character.
	 *
	 * @param persona system prompt for the current doll
	 * @param playerWav WAV of what the player just said
	 * @return {@code [heard, reply]} — the literal transcript of the player's line and
	 *         the doll's spoken reply, or an empty array when the response can't be parsed.
	 */
	public static String[] converse(String persona, byte[] playerWav)
			throws IOException, InterruptedException {
		// Ask for structured output: the literal transcript AND the spoken reply, so the
		// transcript can be checked for requests.
		String system = persona + " You are now given an audio clip of the player speaking"
				+ " to you, in Hebrew or English. Understand EXACTLY what they said — never"
				+ " guess or invent words they did not say. Reply in character ONLY in"
				+ " Hebrew or English (never any other language): if they spoke Hebrew reply"
				+ " in Hebrew, otherwise reply in English. Output ONLY compact one-line JSON"
				+ " and nothing else: {\"heard\":\"<exactly what the player said, verbatim>\",\"reply\":\"<your spoken reply>\"}."
				+ " If the audio is empty or unintelligible, use an empty string for heard.";

		JsonObject root = new JsonObject();

		JsonObject systemInstruction = new JsonObject();
		systemInstruction.add("parts", partsOf(system));
		root.add("system_instruction", systemInstruction);

		JsonObject audioPart = new JsonObject();
		JsonObject inline = new JsonObject();
		inline.addProperty("mime_type", "audio/wav");
		// The audio is sent inline as base64 in the JSON body, so the request grows with the clip
		// length.
		inline.addProperty("data", Base64.getEncoder().encodeToString(playerWav));
		audioPart.add("inline_data", inline);
		JsonObject textPart = new JsonObject();
		textPart.addProperty("text", "The player just said this to you:");
		JsonArray turnParts = new JsonArray();
		turnParts.add(textPart);
		turnParts.add(audioPart);
		JsonObject turn = new JsonObject();
		turn.addProperty("role", "user");
		turn.add("parts", turnParts);
		JsonArray contents = new JsonArray();
		contents.add(turn);
		root.add("contents", contents);

		// A JSON response type is requested, but the output is still parsed defensively below.
		root.add("generationConfig", generationConfig(0.7, 220, "application/json"));

		String raw = generate(root).trim();
		JsonObject out = extractJson(raw);
		if (out == null) {
			// An unparseable reply yields an empty array, not two empty strings. Callers must
			// check the length before indexing.
			return new String[0];
		}
		// A missing or null field becomes "" rather than null, so the result always has two
		// non-null entries when present.
		String heard = out.has("heard") && !out.get("heard").isJsonNull() ? out.get("heard").getAsString().trim() : "";
		String reply = out.has("reply") && !out.get("reply").isJsonNull() ? out.get("reply").getAsString().trim() : "";
		return new String[] {heard, reply};
	}

	private static JsonObject generationConfig(double temperature, int maxTokens, String responseMime) {
		JsonObject g = new JsonObject();
		g.addProperty("temperature", temperature);
		g.addProperty("maxOutputTokens", maxTokens);
		if (responseMime != null) {
			g.addProperty("response_mime_type", responseMime);
		}
		return g;
	}

	private static String generate(JsonObject root) throws IOException, InterruptedException {
		// The API key is URL-encoded because it travels in the query string.
		String url = AiConfig.geminiBaseUrl() + "/models/"
				+ AiConfig.geminiModel() + ":generateContent?key="
				+ URLEncoder.encode(AiConfig.geminiApiKey(), StandardCharsets.UTF_8);

		HttpRequest req = HttpRequest.newBuilder(URI.create(url))
				.timeout(Duration.ofSeconds(30))
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(root.toString(), StandardCharsets.UTF_8))
				.build();

		HttpResponse<String> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		// Any non-2xx status throws, and the response body is included in the message.
		if (resp.statusCode() / 100 != 2) {
			throw new IOException("gemini HTTP " + resp.statusCode() + " " + resp.body());
		}
		JsonObject o = JsonParser.parseString(resp.body()).getAsJsonObject();
		JsonArray candidates = o.getAsJsonArray("candidates");
		// A response with no candidates is treated as a failure rather than an empty reply.
		if (candidates == null || candidates.isEmpty()) {
			throw new IOException("gemini: no candidates (blocked?) " + resp.body());
		}
		JsonObject content = candidates.get(0).getAsJsonObject().getAsJsonObject("content");
		// A candidate without content or parts returns "". That empty string then fails JSON
		// parsing in converse.
		if (content == null) {
			return "";
		}
		JsonArray parts = content.getAsJsonArray("parts");
		if (parts == null) {
			return "";
		}
		StringBuilder text = new StringBuilder();
		// Text from every part is concatenated, and parts without text are skipped.
		for (int i = 0; i < parts.size(); i++) {
			JsonObject p = parts.get(i).getAsJsonObject();
			if (p.has("text")) {
				text.append(p.get("text").getAsString());
			}
		}
		return text.toString().trim();
	}

	private static JsonObject extractJson(String raw) {
		try {
			return JsonParser.parseString(raw).getAsJsonObject();
		} catch (Exception ignored) {
			// Models sometimes wrap JSON in prose despite instructions — recover the object.
			int open = raw.indexOf('{');
			// The span runs from the first '{' to the last '}'. In "Sure: {...} ok", only the
			// object is kept.
			int close = raw.lastIndexOf('}');
			if (open < 0 || close <= open) {
				return null;
			}
			try {
				return JsonParser.parseString(raw.substring(open, close + 1)).getAsJsonObject();
			} catch (Exception e) {
				return null;
			}
		}
	}

	private static JsonArray partsOf(String text) {
		JsonArray parts = new JsonArray();
		JsonObject p = new JsonObject();
		p.addProperty("text", text);
		parts.add(p);
		return parts;
	}
}
