// Stand-in for a sound card: a mixer whose microphone plays a WAV file and whose speakers write to a file.
package services;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

// The microphone line exists while solnolix.mic names a WAV file, the speakers line while solnolix.speakers names the output file.
public final class DeviceMixer implements Mixer {

    static final String MIC_PROPERTY = "solnolix.mic";
    static final String SPEAKERS_PROPERTY = "solnolix.speakers";

    static final Mixer.Info INFO = new Mixer.Info("Solnolix file device", "solnolix",
            "Microphone from a WAV file, speakers into a WAV file", "1") { };
    static final DeviceMixer INSTANCE = new DeviceMixer();

    private static final int MIN_BUFFER = 256;

    private final List<Line> open = new ArrayList<>();
    private boolean opened;

    private DeviceMixer() {}

    private static AudioFormat[] formats() {
        List<AudioFormat> out = new ArrayList<>();
        for (AudioFormat.Encoding enc : new AudioFormat.Encoding[] {AudioFormat.Encoding.PCM_SIGNED, AudioFormat.Encoding.PCM_UNSIGNED}) {
            for (int bits : new int[] {16, 8}) {
                for (int ch : new int[] {1, 2}) {
                    for (boolean big : new boolean[] {false, true}) {
                        if (bits == 8 && big) continue;
                        out.add(new AudioFormat(enc, AudioSystem.NOT_SPECIFIED, bits, ch, bits / 8 * ch,
                                AudioSystem.NOT_SPECIFIED, big));
                    }
                }
            }
        }
        return out.toArray(new AudioFormat[0]);
    }

    private static String property(String name) {
        String v = System.getProperty(name);
        return v == null || v.isBlank() ? null : v;
    }

    @Override
    public Mixer.Info getMixerInfo() {
        return INFO;
    }

    @Override
    public Line.Info[] getSourceLineInfo() {
        return property(SPEAKERS_PROPERTY) == null ? new Line.Info[0]
                : new Line.Info[] {new DataLine.Info(SourceDataLine.class, formats(), MIN_BUFFER, AudioSystem.NOT_SPECIFIED)};
    }

    @Override
    public Line.Info[] getTargetLineInfo() {
        return property(MIC_PROPERTY) == null ? new Line.Info[0]
                : new Line.Info[] {new DataLine.Info(TargetDataLine.class, formats(), MIN_BUFFER, AudioSystem.NOT_SPECIFIED)};
    }

    @Override
    public Line.Info[] getSourceLineInfo(Line.Info info) {
        return matching(getSourceLineInfo(), info);
    }

    @Override
    public Line.Info[] getTargetLineInfo(Line.Info info) {
        return matching(getTargetLineInfo(), info);
    }

    private static Line.Info[] matching(Line.Info[] ours, Line.Info info) {
        List<Line.Info> out = new ArrayList<>();
        for (Line.Info i : ours) if (info.matches(i)) out.add(i);
        return out.toArray(new Line.Info[0]);
    }

    @Override
    public boolean isLineSupported(Line.Info info) {
        return getSourceLineInfo(info).length > 0 || getTargetLineInfo(info).length > 0;
    }

    @Override
    public Line getLine(Line.Info info) throws LineUnavailableException {
        AudioFormat wanted = null;
        if (info instanceof DataLine.Info d && d.getFormats().length > 0) {
            AudioFormat f = d.getFormats()[0];
            if (f.getSampleRate() != AudioSystem.NOT_SPECIFIED && Pcm.supported(f)) wanted = f;
        }
        if (getTargetLineInfo(info).length > 0) return new MicrophoneLine(this, wanted, property(MIC_PROPERTY));
        if (getSourceLineInfo(info).length > 0) return new SpeakerLine(this, wanted, property(SPEAKERS_PROPERTY));
        throw new IllegalArgumentException("line not supported: " + info);
    }

    @Override
    public int getMaxLines(Line.Info info) {
        return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
    }

    synchronized void opened(Line line) {
        open.add(line);
    }

    synchronized void closed(Line line) {
        open.remove(line);
    }

    @Override
    public synchronized Line[] getSourceLines() {
        return open.stream().filter(l -> l instanceof SourceDataLine).toArray(Line[]::new);
    }

    @Override
    public synchronized Line[] getTargetLines() {
        return open.stream().filter(l -> l instanceof TargetDataLine).toArray(Line[]::new);
    }

    @Override
    public void synchronize(Line[] lines, boolean maintainSync) {
        throw new IllegalArgumentException("synchronization is not supported");
    }

    @Override
    public void unsynchronize(Line[] lines) {
        throw new IllegalArgumentException("synchronization is not supported");
    }

    @Override
    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
        return false;
    }

    @Override
    public Line.Info getLineInfo() {
        return new Line.Info(Mixer.class);
    }

    /**
     * Only a flag is set. Nothing is acquired, lines from getLine work whether or not the mixer is
     * open, and no OPEN event is sent, while the Line contract has open dispatch an OPEN event to
     * the line's listeners.
     */
    @Override
    public synchronized void open() {
        opened = true;
    }

    @Override
    public synchronized void close() {
        opened = false;
    }

    @Override
    public synchronized boolean isOpen() {
        return opened;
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

    /**
     * The listener is dropped, so this mixer never reports its open or close. Under the Line
     * contract, a registered listener's update is called when the line's status changes.
     */
    @Override
    public void addLineListener(LineListener listener) {
    }

    @Override
    public void removeLineListener(LineListener listener) {
    }
}
