package com.solnolix.client.audio;

import com.solnolix.ai.AiConfig;
import com.solnolix.ai.VoiceConversation;
import com.solnolix.client.ClientRelationshipState;
import com.solnolix.doll.ledger.Ledger;
import com.solnolix.entity.doll.DollEntity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.TargetDataLine;

import net.minecraft.client.Minecraft;

/**
 * Continuous listening ({@link AiConfig#continuousListening()}): while she is near, the microphone
 * is watched by simple energy detection, and each stretch of voice is handed to her as one
 * utterance. Audio stays in memory and is never written to disk.
 */
public final class VoiceActivityListener {

    /**
     * 16 kHz, 16-bit, mono, signed, little-endian. A 50 ms frame is 16000 × 2 × 0.05 = 1600 bytes.
     */
    private static final AudioFormat FORMAT = new AudioFormat(16000f, 16, 1, true, false);
    /** 50 ms of 16-bit mono audio. */
    private static final int FRAME_BYTES = 1600;
    /** Root-mean-square level, in 16-bit sample units, above which a frame counts as voice. */
    private static final double VOICE_RMS = 900.0;
    /** 150 ms of voice starts an utterance; 800 ms of quiet ends it. */
    private static final int START_FRAMES = 3;
    private static final int END_FRAMES = 16;
    /** The 300 ms just before the start are kept too: a soft first sound is part of what was said. */
    private static final int LEAD_FRAMES = 6;
    /** Utterances with less than 300 ms of voice are noise; none runs past 15 s after its lead-in. */
    private static final int MIN_VOICE_FRAMES = 6;
    private static final int MAX_FRAMES = 300;
    private static final double NEAR_BLOCKS = 16.0;
    private static final int VOLUME = 55;
    /** After the microphone fails to open, wait this long before trying it again. */
    private static final long RETRY_MS = 5000L;

    /** Push-to-talk owns the microphone until this time, and after it while a talk is running. */
    private static volatile long pausedUntil;

    private final AtomicReference<byte[]> heard = new AtomicReference<>();
    /** The stop signal of the latest run; each run has its own, so an old thread never reads on after a restart. */
    private volatile AtomicBoolean running = new AtomicBoolean();
    private volatile long retryAt;
    private Thread thread;

    public void clientTick() {
        Minecraft mc = Minecraft.getInstance();
        DollEntity doll = mc.player != null && mc.level != null ? nearestDoll(mc) : null;
        boolean listen = AiConfig.continuousListening() && doll != null && mc.screen == null
                && doll.getDistortionTier() < 3
                && System.currentTimeMillis() >= pausedUntil
                && VoiceConversation.state() == VoiceConversation.State.IDLE;
        // Clearing the flag ends the listening thread at its next frame. After a failed open, no
        // new start is made before retryAt.
        if (listen && !running.get() && System.currentTimeMillis() >= retryAt) start();
        else if (!listen && running.get()) running.set(false);

        byte[] wav = heard.getAndSet(null);
        // The clip has already been taken out, so one heard while no doll is near or she is busy
        // is dropped.
        if (wav == null || doll == null || VoiceConversation.state() != VoiceConversation.State.IDLE) return;
        int stage = ClientRelationshipState.stageOrdinal();
        if (AiConfig.enabled()) {
            VoiceConversation.process(wav, stage, Ledger.capture());
        } else {
            VoiceConversation.processFree(wav, stage, doll.getDistortionTier(), VOLUME, Ledger.capture());
        }
    }

    /** Push-to-talk is about to record: let go of the microphone at once. */
    public static void pauseForPtt() {
        // The listening loop quits as soon as this time lies ahead, and clientTick starts no new
        // run until it has passed.
        pausedUntil = System.currentTimeMillis() + 1000L;
    }

    static DollEntity nearestDoll(Minecraft mc) {
        DollEntity best = null;
        for (DollEntity d : mc.level.getEntitiesOfClass(DollEntity.class,
                mc.player.getBoundingBox().inflate(NEAR_BLOCKS))) {
            // Apparitions never count. On equal distance, the first doll found is kept.
            if (!d.isApparition() && (best == null || d.distanceToSqr(mc.player) < best.distanceToSqr(mc.player))) best = d;
        }
        return best;
    }

    private void start() {
        // The new flag is passed to the thread, so clearing it later stops this run only.
        AtomicBoolean run = new AtomicBoolean(true);
        running = run;
        thread = new Thread(() -> listen(run), "Eclipse-Listen");
        thread.setDaemon(true);
        thread.start();
    }

    private void listen(AtomicBoolean running) {
        try (TargetDataLine line = (TargetDataLine) AudioSystem.getLine(new DataLine.Info(TargetDataLine.class, FORMAT))) {
            line.open(FORMAT);
            line.start();
            byte[] frame = new byte[FRAME_BYTES];
            ByteArrayOutputStream utterance = new ByteArrayOutputStream();
            int voiced = 0;
            int quiet = 0;
            int frames = 0;
            while (running.get() && System.currentTimeMillis() >= pausedUntil) {
                // A short read means the line has closed, which ends the run.
                if (line.read(frame, 0, frame.length) < frame.length) break;
                boolean voice = rms(frame) >= VOICE_RMS;
                utterance.write(frame, 0, frame.length);
                if (frames == 0) {
                    // Waiting for voice: a quiet frame before the start keeps only the lead-in of what was gathered.
                    if (!voice) {
                        voiced = 0;
                        // The frame just written is kept too. For example, 6 frames of 1600 bytes
                        // keep the last 9600 bytes. voiced was reset above, so the start needs 3
                        // voiced frames in a row.
                        byte[] lead = utterance.toByteArray();
                        int keep = Math.min(lead.length, LEAD_FRAMES * FRAME_BYTES);
                        utterance.reset();
                        utterance.write(lead, lead.length - keep, keep);
                    } else if (++voiced >= START_FRAMES) {
                        // frames counts the start frames but not the lead-in, so MAX_FRAMES limits
                        // the clip to 15 s after the lead-in.
                        frames = voiced;
                    }
                    continue;
                }
                frames++;
                if (voice) { voiced++; quiet = 0; } else quiet++;
                if (quiet >= END_FRAMES || frames >= MAX_FRAMES) {
                    // voiced includes the 3 start frames. A newer clip replaces one that
                    // clientTick has not yet taken.
                    if (voiced >= MIN_VOICE_FRAMES) heard.set(toWav(utterance.toByteArray()));
                    utterance.reset();
                    frames = 0;
                    voiced = 0;
                    quiet = 0;
                }
            }
        } catch (Exception e) {
            // No microphone or it is busy: try again a while later.
            retryAt = System.currentTimeMillis() + RETRY_MS;
        } finally {
            // The run is marked stopped however it ends, so clientTick can start another one.
            running.set(false);
        }
    }

    private static double rms(byte[] pcm) {
        double sum = 0;
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            // The low byte is masked and the high byte keeps its sign. For example, bytes 0x00,
            // 0x80 give -32768.
            int s = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            sum += (double) s * s;
        }
        // The mean is taken per 2-byte sample: a 1600-byte frame holds 800 samples.
        return Math.sqrt(sum / (pcm.length / 2.0));
    }

    private static byte[] toWav(byte[] pcm) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The length passed here is in sample frames, and a mono 16-bit frame is 2 bytes.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), FORMAT, pcm.length / 2),
                AudioFileFormat.Type.WAVE, out);
        return out.toByteArray();
    }
}
