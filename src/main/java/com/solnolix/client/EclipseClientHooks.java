package com.solnolix.client;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.solnolix.ai.AiConfig;
import com.solnolix.ai.OllamaClient;
import com.solnolix.ai.VoiceConversation;
import com.solnolix.client.audio.SystemTts;
import com.solnolix.client.audio.VerityMusic;
import com.solnolix.client.audio.VoiceActivityListener;
import com.solnolix.core.EclipseConfigs;
import com.solnolix.doll.brain.Verifier;
import com.solnolix.doll.ledger.Ledger;
import com.solnolix.util.EclipseLog;

import java.io.File;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/**
 * The single entry point for client-side behaviour: bootstrap, key mappings, per-tick updates, world join/leave
 * and client commands.
 */
public final class EclipseClientHooks {

    private EclipseClientHooks() {}

    private static final EclipseAtmosphere ATMOSPHERE = new EclipseAtmosphere();
    private static final EclipseHorrorState HORROR = new EclipseHorrorState();
    private static final VerityMusic MUSIC = new VerityMusic();
    private static final VoiceInputHandler VOICE = new VoiceInputHandler();
    private static final VoiceActivityListener LISTENER = new VoiceActivityListener();
    private static final DollCompanion COMPANION = new DollCompanion();
    private static final DevSelfTest SELFTEST = new DevSelfTest();

    /** Whether the welcome line was already handled in this session. */
    private static boolean welcomeShown = false;

    /** Forces the client singletons to initialise, then bootstraps the client configs. */
    public static void bootstrapClient() {
        // Touching ATMOSPHERE loads this class and creates all static systems before configs are
        // bootstrapped.
        if(ATMOSPHERE == null) throw new AssertionError("unreachable");
        EclipseConfigs.bootstrapClient();
    }

    /** The mod's key mappings. */
    public static List<KeyMapping> keyMappings() {
        return List.of(EclipseKeys.TALK);
    }

    /** Ticks every client-side system once per client tick. */
    public static void clientTick(Minecraft mc) {
        // Runs first so the shader check sees a fresh frame before the other systems tick.
        EclipseShaderCompat.newFrame();
        ATMOSPHERE.clientTick();
        HORROR.clientTick();
        MUSIC.clientTick();
        VOICE.clientTick();
        LISTENER.clientTick();
        COMPANION.clientTick();
        SELFTEST.clientTick();
        VoiceConversation.tickWatchdog();
        SystemTts.tickWatchdog();
    }

    /** Offers the shader pack, shows the welcome line once, and checks whether Ollama is reachable if enabled. */
    public static void joinedWorld(LocalPlayer player) {
        EclipseShaderpackInstaller.offerOnce();
        showWelcomeOnce(player);
        // Result is unused; the call only probes reachability on join.
        if (AiConfig.ollamaEnabled()) OllamaClient.reachable();
    }

    /** Clears all per-world client state. */
    public static void leftWorld() {
        VoiceConversation.reset();
        Ledger.reset();
        Verifier.reset();
        COMPANION.reset();
        ClientRelationshipState.reset();
        ClientLanguageState.reset();
        ClientAskState.reset();
    }

    /** Registers the client-side command trees. */
    public static <S> void registerClientCommands(
        Consumer<LiteralArgumentBuilder<S>> register,
        Function<S, ClientCommandFeedback> feedback) {
        register.accept(DollClientCommands.tree());
        register.accept(EclipseShaderpackInstaller.tree(feedback));
    }

    /**
     * Shows the welcome line once per install; a marker file in the game directory remembers that it was shown.
     */
    private static void showWelcomeOnce(LocalPlayer player) {
        if (welcomeShown) return;
        if (player == null) return;

        File marker = new File(Minecraft.getInstance().gameDirectory, ".solnolix_welcomed");
        // A marker from an earlier session only sets the flag, so no line is sent.
        if (marker.exists()) {
            welcomeShown = true;
            return;
        }

        // Set before creating the file, so a failed write still shows the line only once this
        // session.
        welcomeShown = true;
        try { marker.createNewFile(); } catch (Exception ignored) {}

        player.sendSystemMessage(Component
            .literal("She Remembers \u2014 type /doll setup to check your voice features. Then just play. She will find you.")
            .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        EclipseLog.debug("[Eclipse] welcome line shown (once per install).");
    }
}
