// Stand-in for the audio format conversion a sound card and its driver do (any WAV to any PCM line format).
package services;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

final class Pcm {

    private Pcm() {}

    static boolean supported(AudioFormat f) {
        boolean pcm = f.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED)
                || f.getEncoding().equals(AudioFormat.Encoding.PCM_UNSIGNED);
        int bits = f.getSampleSizeInBits();
        int ch = f.getChannels();
        return pcm && (bits == 8 || bits == 16)
                && (ch == 1 || ch == 2);
    }

    static float[] readMono(byte[] file, float rate) throws IOException {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(file))) {
            AudioFormat src = in.getFormat();
            AudioFormat s16 = new AudioFormat(src.getSampleRate(), 16, src.getChannels(), true, false);
            AudioInputStream pcm = src.matches(s16) ? in : AudioSystem.getAudioInputStream(s16, in);
            byte[] bytes = pcm.readAllBytes();
            float[] mono = decode(bytes, s16);
            return resample(mono, src.getSampleRate(), rate);
        } catch (UnsupportedAudioFileException | IllegalArgumentException e) {
            throw new IOException("not a readable audio file: " + e.getMessage(), e);
        }
    }

    static float[] decode(byte[] bytes, AudioFormat f) {
        int ch = Math.max(1, f.getChannels());
        int bytesPerSample = f.getSampleSizeInBits() == 8 ? 1 : 2;
        boolean signed = f.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED);
        int frames = bytes.length / (bytesPerSample * ch);
        float[] out = new float[frames];
        int p = 0;
        for (int i = 0; i < frames; i++) {
            float sum = 0;
            for (int c = 0; c < ch; c++) {
                int v;
                if (bytesPerSample == 1) {
                    v = signed ? bytes[p] : (bytes[p] & 0xff) - 128;
                    sum += v / 128f;
                } else {
                    int lo = f.isBigEndian() ? bytes[p + 1] : bytes[p];
                    int hi = f.isBigEndian() ? bytes[p] : bytes[p + 1];
                    v = (short) ((lo & 0xff) | (hi << 8));
                    if (!signed) v = (v & 0xffff) - 32768;
                    sum += v / 32768f;
                }
                p += bytesPerSample;
            }
            out[i] = sum / ch;
        }
        return out;
    }

    static byte[] encode(float[] samples, int from, int count, AudioFormat f) {
        int ch = Math.max(1, f.getChannels());
        int bytesPerSample = f.getSampleSizeInBits() == 8 ? 1 : 2;
        boolean signed = f.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED);
        byte[] out = new byte[count * ch * bytesPerSample];
        int p = 0;
        for (int i = 0; i < count; i++) {
            float s = Math.max(-1f, Math.min(1f, samples[from + i]));
            for (int c = 0; c < ch; c++) {
                if (bytesPerSample == 1) {
                    int v = Math.round(s * 127f);
                    out[p++] = (byte) (signed ? v : v + 128);
                } else {
                    int v = Math.round(s * 32767f);
                    if (!signed) v += 32768;
                    byte lo = (byte) v;
                    byte hi = (byte) (v >> 8);
                    out[p++] = f.isBigEndian() ? hi : lo;
                    out[p++] = f.isBigEndian() ? lo : hi;
                }
            }
        }
        return out;
    }

    static float[] resample(float[] in, float from, float to) {
        if (from == to || from <= 0 || to <= 0 || in.length == 0) return in;
        double ratio = to / (double) from;
        int n = (int) Math.floor(in.length * ratio);
        float[] out = new float[n];
        double cutoff = Math.min(1.0, ratio) * 0.95;
        int half = 16;
        double reach = half / cutoff;
        for (int i = 0; i < n; i++) {
            double center = i / ratio;
            int lo = (int) Math.ceil(center - reach);
            int hi = (int) Math.floor(center + reach);
            double acc = 0;
            for (int k = Math.max(0, lo); k <= Math.min(in.length - 1, hi); k++) {
                double x = (k - center) * cutoff;
                double sinc = x == 0 ? 1 : Math.sin(Math.PI * x) / (Math.PI * x);
                double window = 0.5 + 0.5 * Math.cos(Math.PI * x / half);
                acc += in[k] * sinc * window * cutoff;
            }
            out[i] = (float) acc;
        }
        return out;
    }

    static byte[] wav(float[] samples, int rate) {
        AudioFormat f = new AudioFormat(rate, 16, 1, true, false);
        byte[] data = encode(samples, 0, samples.length, f);
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + data.length);
        out.writeBytes(wavHeader(rate, data.length));
        out.writeBytes(data);
        return out.toByteArray();
    }

    static byte[] wavHeader(int rate, int dataLen) {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLen);
        b.put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16);
        b.putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLen);
        return b.array();
    }
}
