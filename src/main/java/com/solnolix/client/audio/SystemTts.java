package com.solnolix.client.audio;

import com.solnolix.ai.AiConfig;
import com.solnolix.doll.tongue.Tongue;
import com.solnolix.util.EclipseLog;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Her spoken voice. On Windows the system's own speech engine reads her line (a Hebrew voice for a
 * Hebrew line when one is installed, a natural voice first when {@link AiConfig#naturalVoice()});
 * elsewhere she answers in the soft chimes of {@link BabbleVoice}.
 */
public final class SystemTts {

    /** A line still speaking after this long is taken as stuck and cut off by the watchdog. */
    private static final long MAX_SPEECH_MS = 30_000L;
    /** One chime every three ticks, one chime per two letters. */
    private static final long CHIME_MS = 150L;

    private static Process process;
    private static volatile long speakingUntil;
    private static Runnable pending;

    private SystemTts() { }

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    }

    public static boolean isSpeaking() {
        return System.currentTimeMillis() < speakingUntil;
    }

    /** Speaks {@code text}; returns whether it started. */
    public static boolean speak(String text, int tier, int volume) {
        return speak(text, tier, volume, null);
    }

    /**
     * Speaks {@code text} in her register for {@code tier} at {@code volume} (0..100), replacing a
     * line still speaking. {@code onDone} runs once the line has been said, cut off or failed to
     * start.
     */
    public static synchronized boolean speak(String text, int tier, int volume, Runnable onDone) {
        finish(process);
        pending = onDone;
        if (text == null || text.isBlank()) {
            finish(null);
            return false;
        }
        if (!isWindows()) {
            BabbleVoice.speak(text, tier);
            int blips = Math.max(3, Math.min(20, text.replaceAll("\\s+", "").length() / 2));
            speakingUntil = System.currentTimeMillis() + blips * CHIME_MS;
            return true;
        }
        try {
            Process p = new ProcessBuilder("powershell", "-NoProfile", "-NonInteractive", "-Command",
                    script(Tongue.of(text).hebrew(), tier, volume))
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
            try (OutputStream in = p.getOutputStream()) {
                in.write(text.getBytes(StandardCharsets.UTF_8));
            }
            process = p;
            speakingUntil = System.currentTimeMillis() + MAX_SPEECH_MS;
            p.onExit().thenRun(() -> finish(p));
            return true;
        } catch (Exception e) {
            EclipseLog.warn("[voice] system speech failed ({})", e.getMessage());
            finish(null);
            return false;
        }
    }

    /** Ends a line that has run out its time: the chimes are over, or speech got stuck. */
    public static void tickWatchdog() {
        if (pending != null || process != null) {
            if (!isSpeaking()) finish(process);
        }
    }

    private static String script(boolean hebrew, int tier, int volume) {
        // Deeper and slower as she breaks.
        int rate = tier >= 2 ? -3 : tier == 1 ? -1 : 0;
        return "$ErrorActionPreference='SilentlyContinue';"
                + "[Console]::InputEncoding=[System.Text.Encoding]::UTF8;"
                + "Add-Type -AssemblyName System.Speech;"
                + "$s = New-Object System.Speech.Synthesis.SpeechSynthesizer;"
                + "$s.Volume = " + Math.max(0, Math.min(100, volume)) + "; $s.Rate = " + rate + ";"
                + "$voices = $s.GetInstalledVoices() | ForEach-Object { $_.VoiceInfo };"
                + (hebrew ? "$voices = $voices | Where-Object { $_.Culture.Name -like 'he*' };" : "")
                + (AiConfig.naturalVoice()
                    ? "$v = ($voices | Where-Object { $_.Name -like '*Natural*' } | Select-Object -First 1);"
                        + "if (-not $v) { $v = $voices | Select-Object -First 1 };"
                    : "$v = $voices | Select-Object -First 1;")
                + "if ($v) { $s.SelectVoice($v.Name) };"
                + "$s.Speak([Console]::In.ReadToEnd());"
                + "$s.Dispose()";
    }

    /** Stops {@code p} if it is still the line speaking, and runs the waiting callback once. */
    private static synchronized void finish(Process p) {
        if (p != process) return;
        if (p != null && p.isAlive()) p.destroyForcibly();
        process = null;
        speakingUntil = 0L;
        Runnable r = pending;
        pending = null;
        if (r != null) r.run();
    }
}
