package com.solnolix.client;

import com.solnolix.ai.AiConfig;
import com.solnolix.ai.OllamaClient;
import com.solnolix.ai.VoiceConversation;
import com.solnolix.client.audio.BabbleVoice;
import com.solnolix.client.audio.MicRecorder;
import com.solnolix.client.audio.SystemStt;
import com.solnolix.client.audio.VoiceActivityListener;
import com.solnolix.client.audio.WhisperClient;
import com.solnolix.doll.ledger.Ledger;
import com.solnolix.entity.doll.DollEntity;
import com.solnolix.registry.EclipseItems;
import com.solnolix.util.EclipseLog;
import com.solnolix.world.EclipseEnding;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Push-to-talk voice input: hold the talk key to record, release it to send the clip to her.
 * When no microphone or listener is available, the typed talk screen opens instead.
 */
public final class VoiceInputHandler {

    private final MicRecorder recorder = new MicRecorder();
    private boolean wasDown = false;
    /** True while a free-listening hotkey recording is running — release transcribes it. */
    private boolean listeningFree = false;
    private String shownReply = "";
    private String shownError = "";
    private long lastFreeSpeak = 0L;
    /** The tier the last spoken line used (for the client-side whisper style). */
    private int lastSpokenTier = 0;

    public void clientTick() {
        BabbleVoice.tick();
        Minecraft mc = Minecraft.getInstance();

        // A requested talk screen is opened here, on the client tick, once no other screen is open.
        if (mc.player != null && mc.level != null && mc.screen == null
                && WriteToHerScreen.consumePendingOpen()) {
            mc.setScreen(new WriteToHerScreen());
        }

        // Any open screen, or no player or level, aborts a running clip without sending it and
        // clears the edge state, so a key still held when the screen closes starts a fresh press.
        if (mc.player == null || mc.level == null || mc.screen != null) {
            if (recorder.isRecording()) {
                recorder.stopAndGetWav();
                VoiceConversation.cancelListening();
            }
            wasDown = false;
            return;
        }

        boolean down = EclipseKeys.talkHeld();
        // Pinged on every tick the key is held, not only on the press edge.
        if (down) EclipseSpeechSignal.ping();
        // Acts only on edges: a press starts recording, a release sends it, and holding in between
        // does nothing more.
        if (down && !wasDown) {
            startTalk(mc);
        } else if (!down && wasDown) {
            endTalk(mc);
        }
        wasDown = down;

        feedback(mc);
    }

    private void feedback(Minecraft mc) {
        switch (VoiceConversation.state()) {
            case LISTENING -> mc.player.sendOverlayMessage(Component.literal("● listening…").withStyle(ChatFormatting.GOLD));
            case THINKING -> mc.player.sendOverlayMessage(Component.literal("…").withStyle(ChatFormatting.GRAY));
            default -> { }
        }
        String reply = VoiceConversation.lastReply();
        // Each reply is printed once: it is compared with the last one shown, so the same reply
        // text arriving twice in a row is shown only once.
        if (reply != null && !reply.isBlank() && !reply.equals(shownReply)) {
            shownReply = reply;
            // Show what was heard, above her reply (STT is never perfect).
            String heard = VoiceConversation.lastHeard();
            if (heard != null && !heard.isBlank()) {
                mc.player.sendSystemMessage(
                        Component.literal("you said: " + heard).withStyle(ChatFormatting.DARK_GRAY));
            }
            // From tier 3 on her reply is shown in dark red italics, without the speaker label.
            if (lastSpokenTier >= 3) {
                mc.player.sendSystemMessage(
                        Component.literal(reply).withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
            } else {
                mc.player.sendSystemMessage(
                        Component.literal("the doll: ").withStyle(ChatFormatting.GRAY)
                                .append(Component.literal(reply).withStyle(ChatFormatting.WHITE)));
            }
        }
        String err = VoiceConversation.lastError();
        // Same once-only rule for errors; an identical repeated error stays silent.
        if (err != null && !err.isBlank() && !err.equals(shownError)) {
            shownError = err;
            mc.player.sendSystemMessage(Component.literal("voice error: " + err).withStyle(ChatFormatting.RED));
        }
    }

    private void startTalk(Minecraft mc) {
        // The bad ending silences her before any doll or microphone check runs.
        if (ClientRelationshipState.ending() == EclipseEnding.BAD.ordinal()) {
            hint(mc, "She has nothing left to say to you.");
            return;
        }
        // She answers only when a doll is near, carried, or she is away on an errand.
        DollEntity doll = nearestDoll(mc);
        EclipseLog.info("[voice] talk key pressed. dollNearby={}, carried={}, brain={}",
                doll != null, carryingDoll(mc), brainLabel());
        // A tier 3 or higher doll ends the press silently, with no hint and no fallback screen.
        if (doll != null && doll.getDistortionTier() >= 3) return; // broken doll will not speak
        if (doll == null && !carryingDoll(mc) && !ClientRelationshipState.awayOnErrand()) {
            hint(mc, "She is not here right now. She finds you when she is ready.");
            return;
        }
        if (AiConfig.enabled()) {
            // A press while a conversation is still listening or thinking is ignored rather than
            // queued.
            if (VoiceConversation.state() != VoiceConversation.State.IDLE) return;
            // If the microphone cannot start, typed talk opens so the press is never lost.
            if (recorder.start()) {
                VoiceConversation.setListening();
            } else {
                mc.setScreen(new WriteToHerScreen());
            }
        } else if (freeListenAvailable()) {
            // Free listening — record only while you hold the talk key.
            if (VoiceConversation.state() != VoiceConversation.State.IDLE) return;
            // Paused before recording so the same microphone is not claimed twice.
            VoiceActivityListener.pauseForPtt();
            if (recorder.start()) {
                listeningFree = true;
                VoiceConversation.setListening();
            } else {
                mc.setScreen(new WriteToHerScreen());
            }
        } else {
            mc.setScreen(new WriteToHerScreen());
        }
    }

    /** Short label of the active brain, for the log. */
    private static String brainLabel() {
        // Checked in the same order the brains take priority: openai, then gemini, then ollama.
        if (AiConfig.enabled()) return "openai";
        if (AiConfig.geminiEnabled()) return "gemini";
        if (AiConfig.ollamaEnabled()) {
            return "ollama:" + AiConfig.ollamaModel()
                    + (OllamaClient.reachable() ? "" : " (unreachable)");
        }
        return "none (authored lines)";
    }

    /** Free listening is available when enabled and Gemini, local whisper or the Windows ear can transcribe. */
    private boolean freeListenAvailable() {
        if (!AiConfig.freeListeningEnabled()) return false;
        if (AiConfig.geminiEnabled()) return true;
        return WhisperClient.available() || SystemStt.available();
    }

    private void endTalk(Minecraft mc) {
        // Captured and cleared first, so each early return below still leaves free listening off.
        boolean wasFree = listeningFree;
        listeningFree = false;
        // Releasing when no clip is running (a failed start or an ignored press) only resets the
        // listening state.
        if (!recorder.isRecording()) {
            VoiceConversation.cancelListening();
            return;
        }
        byte[] wav = recorder.stopAndGetWav();
        EclipseLog.info("[voice] talk released. clip={} bytes, state={}",
                wav == null ? 0 : wav.length, VoiceConversation.state());
        int stage = ClientRelationshipState.stageOrdinal();
        DollEntity doll = nearestDoll(mc);
        // Without a nearby doll the tier is capped at 2; a stored tier of 4 is spoken as 2.
        int tier = doll != null ? doll.getDistortionTier()
                : Math.min(ClientRelationshipState.tier(), 2); // a carried doll decays too
        // Remembered for feedback, which styles the later reply by this tier.
        lastSpokenTier = tier;
        if (AiConfig.enabled()) {
            VoiceConversation.process(wav, stage, Ledger.capture());
        } else if (wasFree) {
            VoiceConversation.processFree(wav, stage, tier, distanceVolume(mc), Ledger.capture());
        } else {
            // Neither path applies, so the clip is discarded.
            VoiceConversation.cancelListening();
        }
    }

    /** Loudness falls off with distance to the nearest doll, from 70 down to 12. */
    private int distanceVolume(Minecraft mc) {
        DollEntity doll = nearestDoll(mc);
        double dist = doll != null && mc.player != null ? Math.sqrt(doll.distanceToSqr(mc.player)) : 0.0;
        // Loses 5 per block: a doll 4 blocks away gives 50, and from about 11.6 blocks on it stays
        // at 12; with no doll it is 70.
        return (int) Math.max(12, Math.min(70, 70 - dist * 5));
    }

    public static boolean carryingDoll(Minecraft mc) {
        return mc.player != null
                && mc.player.getInventory().hasAnyMatching(s ->
                s.is(EclipseItems.DOLL.get()));
    }

    private DollEntity nearestDoll(Minecraft mc) {
        // Searches a box 24 blocks out from the player, so a doll just outside the box is missed
        // even when it is close in straight-line distance.
        var dolls = mc.level.getEntitiesOfClass(DollEntity.class,
                mc.player.getBoundingBox().inflate(24));
        DollEntity best = null;
        double bestSqr = Double.MAX_VALUE;
        for (DollEntity d : dolls) {
            if (d.isApparition()) continue; // a ghost cannot answer you
            double sqr = d.distanceToSqr(mc.player);
            if (sqr < bestSqr) {
                bestSqr = sqr;
                best = d;
            }
        }
        return best;
    }

    private void hint(Minecraft mc, String msg) {
        if (mc.player != null) mc.player.sendOverlayMessage(Component.literal(msg));
    }
}
