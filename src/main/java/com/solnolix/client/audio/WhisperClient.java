package com.solnolix.client.audio;

import com.solnolix.ai.AiConfig;
import com.solnolix.util.EclipseLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;

public final class WhisperClient {

    /**
     * Timeout for the silence probe; a probe that has not finished in 60 s is latched BROKEN like
     * any other failure.
     */
    private static final long PROBE_TIMEOUT_S = 60;
    private static final long CLIP_TIMEOUT_S  = 90;
    /**
     * How long a BROKEN verdict holds before healthy() drops back to UNTESTED: 10 * 60 * 1000 =
     * 600000 ms.
     */
    private static final long BROKEN_REST_MS  = 10 * 60 * 1000L;

    /**
     * Her ears start UNTESTED, become WORKING after a successful probe or transcription,
     * and BROKEN after a failed one.
     *
     * "Broken" is not forever: after 10 minutes of rest the next use re-tests her ears
     * once, and changing the whisper exe or model re-tests immediately.
     */
    public enum Health { UNTESTED, WORKING, BROKEN }

    private static volatile Health health = Health.UNTESTED;
    private static volatile String diagnosis = "";
    private static volatile long brokenUntilMs = 0;
    private static volatile String judgedStamp = "";
    /** True only while probeNow is running. */
    private static volatile boolean probing = false;
    /**
     * Each warning is logged at most once per session; these flags are not volatile, so concurrent
     * first calls may both log.
     */
    private static boolean warnedExe = false;
    private static boolean warnedModel = false;

    private WhisperClient() {}

    /** Whisper binary: a set whisperExe always WINS; only a set path that no longer exists
     *  falls through to the automatic whisper/ folder, where whisper-cli.exe is preferred
     *  over main.exe. */
    public static File resolvedExe() {
        String cfg = AiConfig.whisperExe();
        if (cfg != null && !cfg.isBlank()) {
            File f = new File(cfg);
            if (f.isFile()) return f;
            if (!warnedExe) {
                warnedExe = true;
                EclipseLog.warn("[voice] configured whisperExe '{}' does not exist — falling back to the auto-installed whisper/", cfg);
            }
        }
        // Reached when whisperExe is unset, blank or points at no file.
        File dir = Minecraft.getInstance().gameDirectory;
        File cli = new File(dir, "whisper/Release/whisper-cli.exe");
        // main.exe is returned even when it is missing too; available() is what catches that case.
        return cli.isFile() ? cli : new File(dir, "whisper/Release/main.exe");
    }

    public static File resolvedModel() {
        String cfg = AiConfig.whisperModel();
        if (cfg != null && !cfg.isBlank()) {
            File f = new File(cfg);
            if (f.isFile()) return f;
            if (!warnedModel) {
                warnedModel = true;
                EclipseLog.warn("[voice] configured whisperModel '{}' does not exist — falling back to the auto-installed whisper/", cfg);
            }
        }
        // A set model path that no longer exists falls back here, like the exe.
        return new File(Minecraft.getInstance().gameDirectory, "whisper/ggml-base.bin");
    }

    /**
     * Both files must exist as regular files; nothing is run to check them.
     */
    public static boolean available() {
        return resolvedExe().isFile() && resolvedModel().isFile();
    }

    /** Files changed on disk since the last verdict → re-judge her ears. */
    public static boolean healthy() {
        if (!available()) return false;
        // The stamp covers path, size and mtime of both files, so replacing either one clears the
        // verdict before the rest check below runs.
        if (health != Health.UNTESTED && !stamp().equals(judgedStamp)) {
            EclipseLog.info("[voice] whisper files changed since the last verdict — re-judging her ears");
            health = Health.UNTESTED;
            diagnosis = "";
        }
        // Only BROKEN expires; WORKING stays until the files change or a later run fails.
        if (health == Health.BROKEN && System.currentTimeMillis() >= brokenUntilMs) {
            EclipseLog.info("[voice] whisper's rest is over — giving the good ears one more try");
            health = Health.UNTESTED;
        }
        // UNTESTED counts as healthy, so a first real transcription can happen without a probe.
        return health != Health.BROKEN;
    }

    public static Health state() {
        healthy(); // runs the re-judge logic
        // When files are missing, UNTESTED is reported even if an older verdict is still stored.
        return available() ? health : Health.UNTESTED;
    }

    public static String diagnosis() { return diagnosis; }

    /** Run the probe on a silent clip now, blocking (call off the render thread). */
    public static boolean probeNow() {
        if (!available()) return false;
        // Reset in finally so a thrown exception cannot leave probing() stuck at true.
        probing = true;
        try {
            Result r = run(silenceWav(), PROBE_TIMEOUT_S);
            if (r.failed()) {
                latchBroken(r.detail());
            } else {
                health = Health.WORKING;
                diagnosis = "";
                // Records which files earned the verdict, so healthy() can tell when they change.
                judgedStamp = stamp();
                EclipseLog.info("[voice] whisper ears verified working ({} + {})",
                        resolvedExe().getName(), resolvedModel().getName());
            }
            return health == Health.WORKING;
        } finally {
            probing = false;
        }
    }

    public static boolean probing() { return probing; }

    /**
     * Transcribe a WAV file. Returns "" for empty input or when she decoded fine but caught
     * nothing, the spoken text, or null on FAILURE (missing binary/model, crash, timeout).
     */
    public static String transcribe(byte[] wav) {
        // Empty input never reaches whisper and does not change health.
        if (wav == null || wav.length == 0) return "";
        if (!available()) return null;
        Result r = run(wav, CLIP_TIMEOUT_S);
        if (r.failed()) {
            latchBroken(r.detail());
            return null;
        }
        // A clean run that caught nothing still counts as WORKING; only a failed run latches
        // BROKEN. The diagnosis is left as it was.
        health = Health.WORKING;
        judgedStamp = stamp();
        EclipseLog.mind("[voice] whisper heard = '{}'", r.text());
        return r.text();
    }

    private record Result(boolean ok, String text, String detail) {
        boolean failed() { return !ok; }
    }

    private static Result run(byte[] wav, long timeoutSeconds) {
        File tmp = null;
        File err = null;
        File txt = null;
        try {
            // The WAV goes to a temp file because whisper reads its input by path through -f.
            tmp = File.createTempFile("eclipse-whisper", ".wav");
            Files.write(tmp.toPath(), wav);
            err = File.createTempFile("eclipse-whisper", ".err");
            txt = File.createTempFile("eclipse-whisper", ".txt");
            // Language defaults to whisper's auto-detection.
            String lang = AiConfig.whisperLanguage();
            // Blank or null config means "auto", so a detected-language line on stderr can drive
            // the filter below.
            if (lang == null || lang.isBlank()) lang = "auto";
            Process p;
            try {
                // stderr goes to a temp file, and stdout, which carries the transcript, to another.
                p = new ProcessBuilder(resolvedExe().getAbsolutePath(),
                        "-m", resolvedModel().getAbsolutePath(),
                        "-f", tmp.getAbsolutePath(),
                        "-l", lang,
                        "-nt", "-np")
                        .redirectError(err)
                        .redirectOutput(txt)
                        .start();
            } catch (Exception e) {
                // A start failure keeps the exe name in the diagnosis so the log shows which
                // binary was tried.
                return new Result(false, "", "cannot start " + resolvedExe().getName() + " (" + e.getMessage() + ")");
            }
            boolean done = p.waitFor(timeoutSeconds, TimeUnit.SECONDS);
            if (!done) {
                // Force-kill so a hung process does not outlive the call; the temp files are still
                // deleted in finally.
                p.destroyForcibly();
                return new Result(false, "", "timed out after " + timeoutSeconds + "s");
            }
            StringBuilder out = new StringBuilder();
            // stdout is read from its file after exit, so no transcript can fill a pipe and stall
            // the process.
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(Files.newInputStream(txt.toPath()), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) out.append(line).append(' ');
            }
            // A nonzero exit is a failure even when stdout had text; the first stderr line becomes
            // the diagnosis.
            if (p.exitValue() != 0) {
                return new Result(false, "", "exit " + p.exitValue() + firstErrLine(err));
            }
            // "(speaking in low voice)" / "[BLANK_AUDIO]" are silence artifacts, not words.
            String text = out.toString()
                    .replaceAll("\\[[^\\]]*\\]", "")
                    .replaceAll("\\([^\\)]*\\)", "")
                    .trim();
            // The doll speaks only English/Hebrew. If whisper detected a different
            // language, treat it as "didn't catch it" rather than passing off a foreign
            // transcript as a phrase.
            String detected = detectedLanguage(err);
            // An unreadable or absent language line gives "", which lets the transcript through to
            // the script check.
            if (!detected.isEmpty() && !detected.equals("en") && !detected.equals("he")
                    && !detected.equals("auto")) {
                EclipseLog.info("[voice] whisper heard another language ('{}') — treating as not caught", detected);
                // ok=true with empty text: a foreign language is "not caught", not a broken
                // install, so health stays WORKING.
                return new Result(true, "", "");
            }
            // Script gate: Arabic, Cyrillic, CJK or Hangul in the transcript means she
            // caught something she does not understand → not caught.
            if (text.codePoints().anyMatch(c ->
                    (c >= 0x0600 && c <= 0x06FF)            // Arabic
                    || (c >= 0x0400 && c <= 0x04FF)         // Cyrillic
                    || (c >= 0x3000 && c <= 0x9FFF)         // CJK symbols, kana, ideographs
                    || (c >= 0xAC00 && c <= 0xD7AF))) {     // Hangul syllables
                EclipseLog.info("[voice] transcript carries a script she does not speak — treating as not caught");
                return new Result(true, "", "");
            }
            return new Result(true, text, "");
        } catch (Exception e) {
            // String.valueOf keeps a null exception message from becoming a null diagnosis.
            return new Result(false, "", String.valueOf(e.getMessage()));
        } finally {
            // Runs on every path, including the early returns, so no temp WAV, stderr or stdout
            // file is left behind.
            for (File f : new File[] { tmp, err, txt }) {
                if (f != null) {
                    try {
                        Files.deleteIfExists(f.toPath());
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    private static void latchBroken(String detail) {
        health = Health.BROKEN;
        diagnosis = detail == null ? "" : detail;
        // Every failure restarts the full 10-minute rest from now.
        brokenUntilMs = System.currentTimeMillis() + BROKEN_REST_MS;
        // Stamping the broken files means changing either one re-tests right away instead of after
        // the rest.
        judgedStamp = stamp();
        // The same warning is logged on every failure, with no once-only guard.
        EclipseLog.warn("[voice] whisper is installed but NOT WORKING ({}) — falling back"
                + " to the Windows recognizer (English only) and retrying in 10 minutes."
                + " Re-run /doll ears, or check that an antivirus did not block whisper-cli.exe.", diagnosis);
    }

    /** The language whisper auto-detected, from the stderr line "auto-detected language: he
     *  ...". Empty when it could not be read. */
    private static String detectedLanguage(File err) {
        try {
            for (String line : Files.readAllLines(err.toPath(), StandardCharsets.UTF_8)) {
                int i = line.indexOf("auto-detected language:");
                if (i >= 0) {
                    String tail = line.substring(i + "auto-detected language:".length()).trim();
                    int sp = tail.indexOf(' ');
                    // Takes the first word after the marker: "auto-detected language: he (p =
                    // 0.97)" gives "he".
                    return (sp > 0 ? tail.substring(0, sp) : tail).toLowerCase(Locale.ROOT);
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    private static String firstErrLine(File err) {
        try {
            for (String line : Files.readAllLines(err.toPath(), StandardCharsets.UTF_8)) {
                String t = line.trim();
                // Long lines are cut to 160 characters plus an ellipsis to keep the log readable.
                if (!t.isEmpty()) return ": " + (t.length() > 160 ? t.substring(0, 160) + "…" : t);
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * path|size|mtime for exe then model; any change in any of these six fields counts as a new
     * install.
     */
    private static String stamp() {
        File exe = resolvedExe();
        File model = resolvedModel();
        return exe.getPath() + "|" + exe.length() + "|" + exe.lastModified()
                + "|" + model.getPath() + "|" + model.length() + "|" + model.lastModified();
    }

    /** A short 16 kHz mono WAV of pure silence, used to prove the pipeline end-to-end
     *  without needing any speech. */
    private static byte[] silenceWav() {
        int sampleRate = 16_000;
        // 16000 / 2 = 8000 samples, and at 2 bytes each that is 16000 data bytes.
        int samples = sampleRate / 2; // 0.5 s
        int dataLen = samples * 2;    // 16-bit
        ByteBuffer b = ByteBuffer.allocate(44 + dataLen).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF size is the file length minus the 8-byte RIFF header: 36 + 16000 = 16036.
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLen);
        b.put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16);
        // Format 1 (PCM), 1 channel, 16000 Hz, byte rate 32000, block align 2, 16 bits per sample.
        b.putShort((short) 1).putShort((short) 1).putInt(sampleRate)
                .putInt(sampleRate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLen);
        return b.array(); // data bytes default to 0 = silence
    }
}
