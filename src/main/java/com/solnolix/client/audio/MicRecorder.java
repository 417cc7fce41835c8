package com.solnolix.client.audio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * Records a short push-to-talk clip from the default microphone and returns it as WAV bytes.
 * 16 kHz / 16-bit / mono: exactly what speech-to-text wants, and small enough that a 6-second
 * utterance is ~190 KB. Capture runs on its own daemon thread so the caller never blocks.
 */
public final class MicRecorder {

    /**
     * Signed, little-endian PCM; one frame is 2 bytes, so a second is 32000 bytes.
     */
    private static final AudioFormat FORMAT = new AudioFormat(16000f, 16, 1, true, false);
    /** Hard cap so a held key can't record forever (~120 s). */
    private static final int MAX_CLIP_BYTES = 16000 * 2 * 120;

    private TargetDataLine line;
    private Thread thread;
    private volatile boolean recording;
    private ByteArrayOutputStream buffer;

    public synchronized boolean start() {
        // Calling start again while a clip is running keeps the current clip and reports success.
        if (recording) return true;
        try {
            DataLine.Info info = new DataLine.Info(TargetDataLine.class, FORMAT);
            if (!AudioSystem.isLineSupported(info)) return false; // no microphone
            line = (TargetDataLine) AudioSystem.getLine(info);
            line.open(FORMAT);
            line.start();
            buffer = new ByteArrayOutputStream();
            recording = true;
            thread = new Thread(this::loop, "Eclipse-Mic");
            thread.setDaemon(true);
            thread.start();
            return true;
        } catch (Exception e) {
            // Any failure leaves recording off, so a later stop returns null.
            recording = false;
            return false; // mic busy/denied — the caller falls back to typed talk
        }
    }

    private void loop() {
        byte[] chunk = new byte[4096];
        // Exits when stop clears the flag; a read error ends the loop early, keeping what was
        // captured so far.
        while (recording && line != null) {
            int n;
            try {
                n = line.read(chunk, 0, chunk.length);
            } catch (Exception e) {
                return;
            }
            if (n > 0) {
                synchronized (buffer) {
                    // Past the cap, chunks are read and thrown away, so the line keeps draining
                    // while the key is held.
                    if (buffer.size() < MAX_CLIP_BYTES) buffer.write(chunk, 0, n);
                }
            }
        }
    }

    /** Stops recording and returns the clip as WAV bytes, or {@code null} if nothing was captured. */
    public synchronized byte[] stopAndGetWav() {
        if (!recording) return null;
        recording = false;
        // Stopping the line lets the blocked read return so the thread can exit.
        if (line != null) line.stop();
        try {
            // Waits at most 0.5 s; the buffer lock below guards against a last write that is still
            // running.
            if (thread != null) thread.join(500);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        if (line != null) {
            line.close();
            line = null;
        }
        byte[] pcm;
        synchronized (buffer) {
            pcm = buffer.toByteArray();
        }
        // Frame size 2 × 3200 = 6400 bytes, which is 0.2 s at 16 kHz.
        if (pcm.length < FORMAT.getFrameSize() * 3200) return null; // under ~0.2 s: a mis-tap
        return toWav(pcm);
    }

    public boolean isRecording() {
        return recording;
    }

    private static byte[] toWav(byte[] pcm) {
        try {
            // Frames, not bytes: the stream length must be given in frames.
            long frames = pcm.length / FORMAT.getFrameSize();
            AudioInputStream ais = new AudioInputStream(new ByteArrayInputStream(pcm), FORMAT, frames);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            AudioSystem.write(ais, AudioFileFormat.Type.WAVE, out);
            return out.toByteArray();
        } catch (Exception e) {
            // A failed conversion reads to the caller the same as no clip.
            return null;
        }
    }
}
