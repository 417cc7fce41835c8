package com.solnolix.client;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.solnolix.ai.AiConfig;
import com.solnolix.ai.OllamaClient;
import com.solnolix.client.audio.EarsInstaller;
import com.solnolix.client.audio.SystemTts;
import com.solnolix.client.audio.WhisperClient;
import com.solnolix.core.VisualsConfig;
import com.solnolix.doll.brain.Backends;
import com.solnolix.doll.brain.Verifier;
import com.solnolix.doll.tongue.Tongue;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.TargetDataLine;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * {@code /doll …} — client-side commands for the player's own machine.
 *
 * {@code /doll setup} (or bare {@code /doll}) answers, in one card, "is she ready?":
 * the microphone, the ears, the brain, her Hebrew, her sentences so far, her voice,
 * how to talk, the mod's look, the texture pack and the shaderpack.
 * {@code /doll ears} installs the ears; {@code /doll write} opens a screen to type to her.
 */
public final class DollClientCommands {

    private DollClientCommands() {}

    public static <S> LiteralArgumentBuilder<S> tree() {
        return LiteralArgumentBuilder.<S>literal("doll")
                // Prints the readiness card.
                .then(LiteralArgumentBuilder.<S>literal("setup").executes(ctx -> {
                    setup();
                    return 1;
                }))
                // Installs her ears (the speech recogniser).
                .then(LiteralArgumentBuilder.<S>literal("ears").executes(ctx -> {
                    EarsInstaller.start();
                    return 1;
                }))
                // Opens a page to type to her instead of speaking.
                .then(LiteralArgumentBuilder.<S>literal("write").executes(ctx -> {
                    WriteToHerScreen.openSoon();
                    return 1;
                }))
                // Bare "/doll" answers the obvious question too.
                .executes(ctx -> {
                    setup();
                    return 1;
                });
    }

    /**
     * Does nothing without a player, since every message goes to the local player's chat. Each
     * call prints a fresh card; nothing is cached between runs.
     */
    private static void setup() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        boolean gemini = AiConfig.geminiEnabled();
        // Gemini takes precedence: with it enabled Ollama is never probed and the card reports
        // Gemini as the brain even if Ollama is also configured.
        boolean wantOllama = !gemini && AiConfig.ollamaEnabled();
        // When the ears are not installed there is nothing to probe, and the card's UNTESTED
        // branch reports them as missing.
        boolean wantEars = WhisperClient.available();
        // Nothing to probe: print the card at once.
        if (!wantOllama && !wantEars) {
            say("— the doll —", ChatFormatting.WHITE);
            printCard(gemini, false);
            return;
        }

        say("— the doll — checking…", ChatFormatting.WHITE);
        Thread t = new Thread(() -> {
            // Probes may be slow, so they run off the client thread; the card is
            // printed back on the client thread once they finish.
            boolean ollama = wantOllama && OllamaClient.probeNow();
            if (wantEars) WhisperClient.probeNow();
            Minecraft.getInstance().execute(() -> {
                // The player may have left the world while the probes ran; line() and say()
                // dereference player without a check, so the card is dropped instead.
                if (Minecraft.getInstance().player == null) return;
                printCard(gemini, ollama);
            });
        }, "Eclipse-SetupProbe");
        // A daemon thread keeps a slow or hung probe from holding the game open on exit.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Runs on the client thread only, either directly from setup() or posted back by the probe
     * thread, because it reads and writes client state through the player.
     */
    private static void printCard(boolean gemini, boolean ollama) {
        // ── the ear ──
        // A microphone that supports 16 kHz, 16-bit mono capture.
        boolean mic = AudioSystem.isLineSupported(new DataLine.Info(
                TargetDataLine.class, new AudioFormat(16000, 16, 1, true, false)));
        // The 16000 Hz, 16-bit, signed, little-endian, single-channel format is the capture format
        // checked here; a microphone that only offers other formats reports as none found.
        line(mic, "microphone", mic
                ? "found"
                : "none found — plug one in so she can hear you");
        // Any state other than the three listed prints no ears line at all.
        switch (WhisperClient.state()) {
            case WORKING -> line(true, "her ears (understands Hebrew + English)",
                    "installed and verified working");
            case BROKEN -> line(false, "her ears (understands Hebrew + English)",
                    "installed but NOT WORKING (" + (WhisperClient.diagnosis().isBlank()
                            ? "unknown reason" : WhisperClient.diagnosis())
                    + ") — she is using the basic Windows ear instead (English only, rough). "
                    + "To fix: delete the whisper folder, run /doll ears and re-download both files; "
                    + "check that an antivirus did not block whisper-cli.exe");
            // UNTESTED covers both a fresh install and no install; available() decides which
            // message applies.
            case UNTESTED -> line(false, "her ears (understands Hebrew + English)",
                    WhisperClient.available()
                            ? "installed, not yet verified — speak to her once and check this card again"
                            : "missing — type /doll ears to install them (~165 MB, once). "
                              + "Until then she uses the basic Windows ear (English only, rough)");
            default -> {
            }
        }

        // ── the brain ──
        boolean brain = gemini || ollama;
        // Gemini is checked first, so when both flags are true the detail names Gemini.
        String brainDetail = gemini ? "Gemini (cloud, free key)"
                : ollama ? "Ollama — model " + OllamaClient.modelInUse()
                : "missing — install Ollama from ollama.com, then run: ollama pull qwen2.5:7b "
                  + "(without it she still talks, in her own written lines)";
        line(brain, "her brain (smart replies)", brainDetail);

        // ── her Hebrew ── only reported when there is a brain to ask.
        if (brain) {
            // The Hebrew line depends on the active backend, so it is skipped when there is no
            // brain to ask.
            Tongue.Floor floor = Backends.hebrewFloor();
            boolean full = floor == Tongue.Floor.FULL;
            line(full, "her Hebrew",
                    full ? "she can think in Hebrew on this brain"
                         : "this brain cannot write Hebrew — she will use her own written Hebrew lines instead. "
                           + "For Hebrew replies: ollama pull qwen2.5:7b");
        }

        // ── her sentences so far ── how many were about the player and how many about her.
        int aboutHim = Verifier.sentencesAboutHim();
        int aboutHer = Verifier.sentencesAboutHer();
        // The ratio is shown as raw counts; with zero sentences in both the totals line falls back
        // to the not-yet-spoken message rather than printing 0 and 0.
        line(true, "her voice so far", aboutHim + aboutHer == 0
                ? "she has not spoken yet this session"
                : aboutHim + " sentence(s) about you, " + aboutHer
                  + " about her (a person talking is nearer half; an assistant is almost all you)");

        // ── her voice ── Windows speech, or chimes elsewhere.
        boolean voice = SystemTts.isWindows();
        line(voice, "her voice", voice
                ? "Windows speech (a Hebrew Windows voice makes her Hebrew natural)"
                : "not Windows — she will use soft chimes instead");

        // ── how to talk ── depends on whether continuous listening is on.
        boolean vad = AiConfig.continuousListening();
        line(true, "how to talk", vad
                ? "just SPEAK when she is near (or hold V). She answers when you pause."
                : "hold V, speak, release (continuous listening is off in the config)");

        // ── the mod's own look ──
        if (VisualsConfig.anyVisualsOn()) {
            line(true, "the mod's own look",
                    "on — the sky, the colour grade and the fog you see are the MOD, not a shaderpack. "
                    + "Want plain Minecraft? config/solnolix-visuals.toml, set modsOwnLook = false. "
                    + "It changes while you play, and the story is identical either way.");
        } else {
            line(true, "the mod's own look",
                    "off, as you asked — vanilla sky, vanilla colours, vanilla fog. "
                    + "Everything else about her is running normally. Turn it back on in config/solnolix-visuals.toml.");
        }

        // ── the built-in texture pack ── textures are not reached by the visuals config.
        boolean packOn = EclipseBuiltinPack.selected();
        // The texture pack is independent of the visuals config, so the case of the pack still
        // being on while vanilla is wanted is flagged red as a mismatch.
        boolean wantsVanilla = !VisualsConfig.modsOwnLook();
        if (packOn && wantsVanilla) {
            line(false, "the sun, the moon and the water",
                    "STILL THE MOD'S, even though you asked for vanilla — these are textures, not drawing, "
                    + "so the config cannot reach them. Options → Resource Packs → turn off \"She Remembers: Sun, Moon & Water\". "
                    + "That gives you Mojang's sun, Mojang's moon (it changes phase again) and Mojang's water.");
        } else if (packOn) {
            line(true, "the sun, the moon and the water",
                    "the mod's own, from a resource pack you can switch off: Options → Resource Packs → "
                    + "\"She Remembers: Sun, Moon & Water\". One click, and Mojang's sun, moon and water come back. "
                    + "Nothing else about her changes.");
        } else {
            line(true, "the sun, the moon and the water",
                    "Mojang's, as you asked — the mod's texture pack is off. "
                    + "Turn it back on in Options → Resource Packs (\"She Remembers: Sun, Moon & Water\").");
        }

        // ── The ECLIPSE shaderpack ── needs Iris; reports whether it is missing, active or ready.
        boolean iris = EclipseShaderCompat.irisPresent();
        // Without Iris neither shadersActive() nor the install hint applies, so that branch comes
        // first.
        if (!iris) {
            line(false, "the ECLIPSE shaderpack", "not available — add Iris 1.11.3 for Minecraft 26.1.2 to your mods folder and it installs itself. "
                    + "On Fabric, Iris also requires Sodium 0.9.1 (the release build, not the alpha); "
                    + "on NeoForge, Sodium is optional. The mod plays exactly the same without any of it.");
        } else if (EclipseShaderCompat.shadersActive()) {
            line(true, "the ECLIPSE shaderpack", "on — the mod's own sky and grade have stood down");
        } else {
            line(true, "the ECLIPSE shaderpack", "ready — turn it on in Options, "
                    + "Video Settings, Shader Packs (not Resource Packs). If it is not in the list, type /eclipseshaders install");
        }
    }

    /**
     * Green tick with white detail when ok, red cross with yellow detail otherwise. Assumes a
     * non-null player; callers check before the card is printed.
     */
    private static void line(boolean ok, String what, String detail) {
        Minecraft.getInstance().player.sendSystemMessage(
                Component.literal(ok ? " ✔ " : " ✘ ").withStyle(ok ? ChatFormatting.GREEN : ChatFormatting.RED)
                        .append(Component.literal(what + ": ").withStyle(ChatFormatting.GRAY))
                        .append(Component.literal(detail).withStyle(ok ? ChatFormatting.WHITE : ChatFormatting.YELLOW)));
    }

    private static void say(String text, ChatFormatting color) {
        Minecraft.getInstance().player.sendSystemMessage(Component.literal(text).withStyle(color));
    }
}
