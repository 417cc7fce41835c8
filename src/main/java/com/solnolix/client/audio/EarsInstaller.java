package com.solnolix.client.audio;

import com.solnolix.ai.AiConfig;

import java.io.File;
import java.net.URI;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;

/**
 * {@code /doll ears} — grows her ears. Downloads nothing itself:
 *
 * <ul>
 *   <li>if her ears are already there: a live self-test, verdict in plain words;</li>
 *   <li>if not: two clickable download links and the folder to put the files in.</li>
 * </ul>
 */
public final class EarsInstaller {

    private static final String ZIP_URL =
            "https://github.com/ggml-org/whisper.cpp/releases/download/v1.8.2/whisper-bin-x64.zip";
    private static final String MODEL_URL =
            "https://huggingface.co/ggerganov/whisper.cpp/resolve/main/ggml-base.bin";
    /** Smaller model files are treated as incomplete (a stub file must not pass). */
    private static final long MODEL_MIN_BYTES = 100_000_000L;

    private EarsInstaller() { }

    /** Always false: nothing runs in the background. */
    public static boolean isRunning() {
        // Every step below runs in the foreground apart from the one probe thread.
        return false;
    }

    /** If the listener and a full model are there, runs a self-test and reports the result;
     *  otherwise says where to download the two files and where to put them. */
    public static synchronized void start() {
        String cfgModel = AiConfig.whisperModel();
        // A configured model path skips the size check, since only the default model's size is
        // known here.
        boolean custom = cfgModel != null && !cfgModel.isBlank();
        if (WhisperClient.available()
                && (custom || WhisperClient.resolvedModel().length() >= MODEL_MIN_BYTES)) {
            say(Component.literal("— checking her ears… —")
                    .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
            // The files exist — one quick self-test, off the main thread, says whether she can
            // actually hear, so a broken install is diagnosed on the spot.
            Thread t = new Thread(() -> {
                boolean ok = WhisperClient.probeNow();
                Minecraft.getInstance().execute(() -> {
                    // The player may have left the world while the probe was running.
                    if (Minecraft.getInstance().player == null) return;
                    if (ok) {
                        say(Component.literal("She can already hear you. Just speak when she is near.")
                                .withStyle(ChatFormatting.GREEN));
                    } else {
                        // Say why, and how to fix it.
                        String why = WhisperClient.diagnosis().isBlank()
                                ? "unknown reason" : WhisperClient.diagnosis();
                        say(Component.literal("Her ears are installed but NOT working (" + why + ").")
                                .withStyle(ChatFormatting.RED));
                        say(Component.literal("Until fixed she uses the basic Windows ear (English only). "
                                + "To fix: delete the whisper folder, run /doll ears again and re-download "
                                + "both files — and check that an antivirus did not block whisper-cli.exe.")
                                .withStyle(ChatFormatting.YELLOW));
                    }
                });
            }, "Eclipse-EarsProbe");
            // Daemon thread, so a hanging probe never keeps the game from exiting.
            t.setDaemon(true);
            t.start();
            return;
        }
        File whisperDir = new File(Minecraft.getInstance().gameDirectory, "whisper");
        // Made up front so the folder link in step 3 points at a real place.
        whisperDir.mkdirs();

        say(Component.literal("— growing her ears (about two minutes, once) —")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        say(step("1.", "Download the listener (~15 MB): ", "whisper-bin-x64.zip", ZIP_URL));
        say(step("2.", "Download her language model (~148 MB): ", "ggml-base.bin", MODEL_URL));
        say(Component.literal("3. ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal("Put both into this folder (unzip the first one there): ")
                        .withStyle(ChatFormatting.GRAY))
                .append(Component.literal(whisperDir.getAbsolutePath())
                        .withStyle(s -> s.withColor(ChatFormatting.AQUA).withUnderlined(true)
                                .withClickEvent(new ClickEvent.OpenFile(whisperDir.getAbsolutePath())))));
        say(Component.literal("4. That is all — no restart. She finds her ears by herself.")
                .withStyle(ChatFormatting.GRAY));
    }

    /** One numbered instruction line with a clickable download link. */
    private static Component step(String number, String text, String linkText, String url) {
        return Component.literal(number + " ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(text).withStyle(ChatFormatting.GRAY))
                .append(Component.literal(linkText)
                        .withStyle(s -> s.withColor(ChatFormatting.AQUA).withUnderlined(true)
                                .withClickEvent(new ClickEvent.OpenUrl(URI.create(url)))));
    }

    /**
     * Lines sent with no player present are dropped.
     */
    private static void say(Component line) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) mc.player.sendSystemMessage(line);
    }
}
