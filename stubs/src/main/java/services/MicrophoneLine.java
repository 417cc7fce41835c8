// Stand-in for a microphone: a capture line that plays the WAV file named by solnolix.mic, then silence.
package services;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

// Rereads the file on each open; while started it captures in real time (the file, then silence); a reader that
// falls behind still gets every frame, so a busy machine does not garble what was said.
final class MicrophoneLine extends DeviceLine implements TargetDataLine {

    private byte[] sound = new byte[0];
    private byte[] silenceFrame;
    private long captured;
    private long readPos;

    MicrophoneLine(DeviceMixer mixer, AudioFormat format, String file) {
        super(mixer, format, file);
    }

    @Override
    protected void opening() throws LineUnavailableException {
        try {
            float[] mono = Pcm.readMono(Files.readAllBytes(Path.of(file)), format.getSampleRate());
            sound = Pcm.encode(mono, 0, mono.length, format);
        } catch (IOException e) {
            LineUnavailableException l = new LineUnavailableException("cannot play " + file + " as the microphone: " + e.getMessage());
            l.initCause(e);
            throw l;
        }
        silenceFrame = Pcm.encode(new float[1], 0, 1, format);
        captured = 0;
        readPos = 0;
    }

    private void capture() {
        captured += advance();
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) {
        int frame = format.getFrameSize();
        if (len % frame != 0) throw new IllegalArgumentException("length " + len + " is not a whole number of frames");
        if (!open) return 0;
        long wanted = len / frame;
        long got = 0;
        try {
            while (true) {
                capture();
                long take = Math.min(wanted - got, captured - readPos);
                copy(b, off + (int) (got * frame), readPos, take);
                readPos += take;
                got += take;
                if (got >= wanted || !running || !open) break;
                waitFrames(wanted - got);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return (int) (got * frame);
    }

    private void copy(byte[] b, int off, long from, long count) {
        int frame = format.getFrameSize();
        for (long i = 0; i < count; i++) {
            long at = (from + i) * frame;
            int dst = off + (int) (i * frame);
            if (at + frame <= sound.length) System.arraycopy(sound, (int) at, b, dst, frame);
            else System.arraycopy(silenceFrame, 0, b, dst, frame);
        }
    }

    @Override
    public synchronized int available() {
        if (!open) return 0;
        capture();
        // The unread backlog is never capped, so this can grow past getBufferSize(). A real
        // capture line reports only what its internal buffer holds.
        return (int) (captured - readPos) * format.getFrameSize();
    }

    @Override
    public synchronized void drain() {
        try {
            while (open && running && available() > 0) waitFrames(1);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public synchronized void flush() {
        capture();
        readPos = captured;
        notifyAll();
    }

    @Override
    public synchronized long getLongFramePosition() {
        if (open) capture();
        return captured;
    }

    @Override
    public DataLine.Info getLineInfo() {
        return new DataLine.Info(TargetDataLine.class, format);
    }
}
