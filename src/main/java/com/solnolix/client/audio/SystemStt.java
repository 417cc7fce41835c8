package com.solnolix.client.audio;

import com.solnolix.util.EclipseLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * Speech recognition without a cloud and without a download: Windows' own on-device engine
 * ({@code System.Speech} dictation). One PowerShell process per utterance, fully synchronous.
 * Silence or any failure returns blank so the caller can treat it as "nothing heard".
 */
public final class SystemStt {

    private static final String MARKER = "ECLIPSE_STT:";

    private SystemStt() { }

    /** Only Windows has the bundled dictation engine we rely on. */
    public static boolean available() {
        // Tied to the operating system only; whether the engine is installed is found out only on
        // first use.
        return SystemTts.isWindows();
    }

    /**
     * Transcribe a 16 kHz / 16-bit / mono WAV clip. Blocks the calling thread (call off the render
     * thread). Returns recognized text, or "" if nothing matched or anything failed.
     */
    public static String transcribe(byte[] wav) {
        if (wav == null || wav.length == 0 || !available()) return "";
        File tmp = null;
        try {
            tmp = File.createTempFile("eclipse-stt", ".wav");
            Files.write(tmp.toPath(), wav);
            // Single quotes are doubled so the path is valid inside the PowerShell single-quoted
            // literal.
            String wavPath = tmp.getAbsolutePath().replace("'", "''");
            // Errors are silenced, and only lines that start with the marker count, so stray
            // output cannot pass as speech.
            String script = "$ErrorActionPreference='SilentlyContinue';"
                    + "[Console]::OutputEncoding=[System.Text.Encoding]::UTF8;"
                    + "Add-Type -AssemblyName System.Speech;"
                    + "$r = New-Object System.Speech.Recognition.SpeechRecognitionEngine;"
                    + "$r.SetInputToWaveFile('" + wavPath + "');"
                    + "$r.LoadGrammar((New-Object System.Speech.Recognition.DictationGrammar));"
                    + "$res = $r.Recognize();"
                    + "$r.Dispose();"
                    + "if ($res) { Write-Output ('" + MARKER + "' + $res.Text) }";
            Process p = new ProcessBuilder("powershell", "-NoProfile", "-NonInteractive", "-Command", script)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            // Checked only after the process has exited, so output longer than the pipe buffer
            // could stall it until the 30 s timeout.
            boolean done = p.waitFor(30, TimeUnit.SECONDS);
            if (!done) {
                p.destroyForcibly();
                EclipseLog.warn("[voice] speech-to-text timed out");
                return "";
            }
            StringBuilder out = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) {
                    int i = line.indexOf(MARKER);
                    // Several recognized lines are joined with no separator.
                    if (i >= 0) out.append(line.substring(i + MARKER.length()));
                }
            }
            String text = out.toString().trim();
            EclipseLog.mind("[voice] heard (stt) = '{}'", text);
            return text;
        } catch (Exception e) {
            EclipseLog.warn("[voice] speech-to-text failed ({})", e.getMessage());
            return "";
        } finally {
            // The temporary clip is removed whether transcription worked or not.
            if (tmp != null) try { Files.deleteIfExists(tmp.toPath()); } catch (Exception ignored) { }
        }
    }
}
