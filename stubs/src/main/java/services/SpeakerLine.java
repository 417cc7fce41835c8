// Stand-in for the speakers: an output line that plays in real time into the WAV file named by solnolix.speakers.
package services;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

// Plays in real time (write blocks on a full buffer, drain until all is played); what was played is appended to a 16 kHz mono 16-bit WAV.
final class SpeakerLine extends DeviceLine implements SourceDataLine {

    static final int FILE_RATE = 16_000;

    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private long written;
    private long played;
    private long saved;

    SpeakerLine(DeviceMixer mixer, AudioFormat format, String file) {
        super(mixer, format, file);
    }

    @Override
    protected void opening() throws LineUnavailableException {
        java.nio.file.Path dir = java.nio.file.Path.of(file).toAbsolutePath().getParent();
        if (dir == null || !java.nio.file.Files.isDirectory(dir)) {
            throw new LineUnavailableException("no folder for the speakers file " + file);
        }
        pending.reset();
        written = 0;
        played = 0;
        saved = 0;
    }

    private void play() {
        played = Math.min(written, played + advance());
    }

    @Override
    public synchronized int write(byte[] b, int off, int len) {
        int frame = format.getFrameSize();
        if (len % frame != 0) throw new IllegalArgumentException("length " + len + " is not a whole number of frames");
        if (!open) return 0;
        long frames = len / frame;
        long done = 0;
        try {
            while (true) {
                play();
                long room = bufferFrames - (written - played);
                long take = Math.min(frames - done, Math.max(0, room));
                pending.write(b, off + (int) (done * frame), (int) (take * frame));
                written += take;
                done += take;
                if (done >= frames || !running || !open) break;
                waitFrames(frames - done);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return (int) (done * frame);
    }

    @Override
    public synchronized int available() {
        if (!open) return 0;
        play();
        return (int) (bufferFrames - (written - played)) * format.getFrameSize();
    }

    @Override
    public synchronized void drain() {
        try {
            // Unlike Java Sound, where drain on a stopped line that still has queued data blocks
            // until the line runs again and empties, this stub returns as soon as the line is
            // stopped or closed, saves only the frames already played, and leaves the rest queued.
            while (open && running) {
                play();
                if (played >= written) break;
                waitFrames(written - played);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        save();
    }

    @Override
    public synchronized void flush() {
        play();
        save();
        byte[] kept = Arrays.copyOf(pending.toByteArray(), (int) ((played - saved) * format.getFrameSize()));
        pending.reset();
        pending.writeBytes(kept);
        written = played;
        notifyAll();
    }

    @Override
    protected void closing() {
        play();
        save();
    }

    private void save() {
        long frames = played - saved;
        if (frames <= 0) return;
        int frame = format.getFrameSize();
        byte[] all = pending.toByteArray();
        byte[] chunk = Arrays.copyOf(all, (int) (frames * frame));
        float[] mono = Pcm.resample(Pcm.decode(chunk, format), format.getSampleRate(), FILE_RATE);
        appendWav(file, mono);
        pending.reset();
        pending.write(all, chunk.length, all.length - chunk.length);
        saved = played;
    }

    static synchronized void appendWav(String path, float[] samples) {
        byte[] data = Pcm.encode(samples, 0, samples.length, new AudioFormat(FILE_RATE, 16, 1, true, false));
        try (RandomAccessFile f = new RandomAccessFile(path, "rw")) {
            byte[] head = new byte[44];
            boolean ours = f.length() >= 44;
            if (ours) {
                f.readFully(head);
                ours = Arrays.equals(Arrays.copyOfRange(head, 8, 40), Arrays.copyOfRange(Pcm.wavHeader(FILE_RATE, 0), 8, 40))
                        && new String(head, 36, 4, StandardCharsets.US_ASCII).equals("data");
            }
            if (!ours) {
                f.setLength(0);
                f.write(Pcm.wavHeader(FILE_RATE, 0));
            }
            f.seek(f.length());
            f.write(data);
            int dataLen = (int) (f.length() - 44);
            ByteBuffer n = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
            f.seek(4);
            f.write(n.putInt(0, 36 + dataLen).array());
            f.seek(40);
            f.write(n.putInt(0, dataLen).array());
        } catch (IOException e) {
            System.err.println("[speakers] cannot write " + path + ": " + e.getMessage());
        }
    }

    @Override
    public synchronized long getLongFramePosition() {
        if (open) play();
        return played;
    }

    @Override
    public DataLine.Info getLineInfo() {
        return new DataLine.Info(SourceDataLine.class, format);
    }
}
