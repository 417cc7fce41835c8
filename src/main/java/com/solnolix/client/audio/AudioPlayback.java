/*
 * Each call starts its own daemon thread, so clips are not queued and two calls play at once. The
 * thread decodes the WAV with Java Sound, opens a line in the clip's format and streams it in 4 KB
 * chunks. Failures are only logged, and the callback runs in finally, exactly once.
 */
package com.solnolix.client.audio;

import com.solnolix.util.EclipseLog;

import java.io.ByteArrayInputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

/** Plays a WAV clip on the default speakers, off the game thread. */
public final class AudioPlayback {

    private AudioPlayback() { }

    /** Starts playing {@code wav}; {@code onDone} runs when it has finished, or failed. */
    public static void playWav(byte[] wav, Runnable onDone) {
        Thread t = new Thread(() -> {
            try (AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(wav))) {
                SourceDataLine line = (SourceDataLine) AudioSystem.getLine(
                        new DataLine.Info(SourceDataLine.class, in.getFormat()));
                line.open(in.getFormat());
                line.start();
                byte[] chunk = new byte[4096];
                int n;
                while ((n = in.read(chunk)) > 0) line.write(chunk, 0, n);
                // drain blocks until the buffered audio has played, so onDone does not fire while
                // sound is still coming out.
                line.drain();
                line.close();
            } catch (Exception e) {
                EclipseLog.warn("[voice] playback failed ({})", String.valueOf(e));
            } finally {
                if (onDone != null) onDone.run();
            }
        }, "Eclipse-Playback");
        t.setDaemon(true);
        t.start();
    }
}
