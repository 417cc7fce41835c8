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

    /** A line still speaking after this many client ticks (30 s) is taken as stuck and cut off by the watchdog. */
    private static final int MAX_SPEECH_TICKS = 600;
    /** One chime every three ticks, one chime per two letters. */
    private static final int CHIME_TICKS = 3;

    private static Process process;
    /** Client ticks left before the line is over (chimes) or taken as stuck (speech). */
    private static volatile int ticksLeft;
    private static Runnable pending;

    private SystemTts() { }

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    }

    public static boolean isSpeaking() {
        return ticksLeft > 0;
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
        // The line speaking now is ended, and its callback run, before the new callback is stored.
        // This holds for chimes too, whose process is null.
        finish(process);
        pending = onDone;
        if (text == null || text.isBlank()) {
            // For blank text the callback runs at once and nothing starts.
            finish(null);
            return false;
        }
        if (!isWindows()) {
            BabbleVoice.speak(text, tier);
            // The count is half the non-space letters, kept between 3 and 20. For example, "hello
            // there" has 10 letters, giving 5 chimes and 15 ticks; 100 letters give 20 chimes and
            // 60 ticks.
            int blips = Math.max(3, Math.min(20, text.replaceAll("\\s+", "").length() / 2));
            ticksLeft = blips * CHIME_TICKS;
            return true;
        }
        try {
            // The line goes in on stdin, not in the script, so it needs no quoting. Closing the
            // stream ends the script's ReadToEnd.
            Process p = new ProcessBuilder("powershell", "-NoProfile", "-NonInteractive", "-Command",
                    script(Tongue.of(text).hebrew(), tier, volume))
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
            try (OutputStream in = p.getOutputStream()) {
                in.write(text.getBytes(StandardCharsets.UTF_8));
            }
            process = p;
            ticksLeft = MAX_SPEECH_TICKS;
            // By the time this exit fires, a newer line may have replaced p. finish then ignores
            // it.
            p.onExit().thenRun(() -> finish(p));
            return true;
        } catch (Exception e) {
            EclipseLog.warn("[voice] system speech failed ({})", e.getMessage());
            finish(null);
            return false;
        }
    }

    /** Called each client tick: ends a line that has run out its time, the chimes over or speech stuck. */
    public static void tickWatchdog() {
        // Chimes end when the count reaches zero, since their process is null. Speech is cut off
        // after 600 ticks.
        if (ticksLeft > 0 && --ticksLeft == 0) finish(process);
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
        // A process that is no longer the current one is ignored, so its late exit cannot end a
        // newer line.
        if (p != process) return;
        if (p != null && p.isAlive()) p.destroyForcibly();
        process = null;
        ticksLeft = 0;
        Runnable r = pending;
        // pending is cleared before it runs, so it runs only once, even if it starts a new line
        // itself.
        pending = null;
        if (r != null) r.run();
    }
}
