// Stand-in for a sound card's data line: open/start/stop/close state, format, buffer and a real-time clock.
package services;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;

abstract class DeviceLine implements DataLine {

    static final AudioFormat DEFAULT_FORMAT = new AudioFormat(16_000f, 16, 1, true, false);

    protected final DeviceMixer mixer;
    protected final String file;
    private final List<LineListener> listeners = new CopyOnWriteArrayList<>();
    protected AudioFormat format;
    protected int bufferFrames;
    protected boolean open;
    protected boolean running;
    private long clockNanos;
    private double pendingFrames;

    DeviceLine(DeviceMixer mixer, AudioFormat format, String file) {
        this.mixer = mixer;
        this.format = format == null ? DEFAULT_FORMAT : format;
        this.file = file;
    }

    protected abstract void opening() throws LineUnavailableException;

    // The line's clock: frames that passed in real time since the last call while the line ran.
    protected synchronized long advance() {
        long now = System.nanoTime();
        if (running) {
            pendingFrames += (now - clockNanos) / 1e9 * format.getFrameRate();
        }
        clockNanos = now;
        long whole = (long) pendingFrames;
        pendingFrames -= whole;
        return whole;
    }

    public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
        synchronized (this) {
            if (open) return;
            if (!Pcm.supported(format) || format.getSampleRate() <= 0) {
                throw new IllegalArgumentException("format not supported: " + format);
            }
            this.format = format;
            int frame = format.getFrameSize();
            // A buffer size that is not a whole number of frames is rounded down here, to at least
            // one frame, where SourceDataLine.open and TargetDataLine.open throw
            // IllegalArgumentException for it. A size of zero or less gives half a second of
            // frames instead: at the default 16 kHz rate that is 16000 / 2 = 8000 frames.
            this.bufferFrames = bufferSize > 0 ? Math.max(1, bufferSize / frame) : (int) format.getFrameRate() / 2;
            opening();
            open = true;
        }
        mixer.opened(this);
        notify(LineEvent.Type.OPEN);
    }

    public void open(AudioFormat format) throws LineUnavailableException {
        open(format, -1);
    }

    @Override
    public void open() throws LineUnavailableException {
        open(format, -1);
    }

    @Override
    public void start() {
        synchronized (this) {
            if (!open || running) return;
            advance();
            running = true;
            notifyAll();
        }
        notify(LineEvent.Type.START);
    }

    @Override
    public void stop() {
        synchronized (this) {
            if (!running) return;
            advance();
            running = false;
            notifyAll();
        }
        notify(LineEvent.Type.STOP);
    }

    @Override
    public void close() {
        synchronized (this) {
            if (!open) return;
            if (running) {
                advance();
                running = false;
            }
            closing();
            open = false;
            notifyAll();
        }
        mixer.closed(this);
        notify(LineEvent.Type.CLOSE);
    }

    protected void closing() {
    }

    @Override
    public synchronized boolean isOpen() {
        return open;
    }

    @Override
    public synchronized boolean isRunning() {
        return running;
    }

    @Override
    public synchronized boolean isActive() {
        return running;
    }

    @Override
    public synchronized AudioFormat getFormat() {
        return format;
    }

    @Override
    public synchronized int getBufferSize() {
        return bufferFrames * format.getFrameSize();
    }

    @Override
    public int getFramePosition() {
        return (int) getLongFramePosition();
    }

    @Override
    public long getMicrosecondPosition() {
        return (long) (getLongFramePosition() * 1_000_000L / format.getFrameRate());
    }

    @Override
    public float getLevel() {
        return AudioSystem.NOT_SPECIFIED;
    }

    @Override
    public Control[] getControls() {
        return new Control[0];
    }

    @Override
    public boolean isControlSupported(Control.Type control) {
        return false;
    }

    @Override
    public Control getControl(Control.Type control) {
        throw new IllegalArgumentException("no controls: " + control);
    }

    @Override
    public void addLineListener(LineListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeLineListener(LineListener listener) {
        listeners.remove(listener);
    }

    private void notify(LineEvent.Type type) {
        LineEvent e = new LineEvent(this, type, getLongFramePosition());
        for (LineListener l : listeners) l.update(e);
    }

    protected void waitFrames(long frames) throws InterruptedException {
        long ms = Math.max(1, (long) Math.ceil(frames * 1000.0 / format.getFrameRate()));
        wait(Math.min(ms, 50));
    }
}
