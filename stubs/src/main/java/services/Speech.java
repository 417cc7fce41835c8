// Stand-in for the speech models behind the AI services: pocketsphinx hears, espeak-ng speaks.
package services;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

final class Speech {

    private static final int RATE = 16_000;

    private Speech() {}

    // pocketsphinx takes 16 kHz mono only; the silence around the clip helps it catch the first word.
    static String transcribe(byte[] audio) throws IOException, InterruptedException {
        float[] mono = Pcm.readMono(audio, RATE);
        int pad = RATE * 3 / 10;
        float[] padded = new float[mono.length + 2 * pad];
        System.arraycopy(mono, 0, padded, pad, mono.length);
        Path wav = Files.createTempFile("solnolix-heard", ".wav");
        try {
            Files.write(wav, Pcm.wav(padded, RATE));
            String out = run(List.of("pocketsphinx_continuous", "-infile", wav.toString()), null);
            List<String> lines = new ArrayList<>();
            for (String line : out.split("\\R")) {
                if (!line.isBlank()) lines.add(line.trim());
            }
            return String.join(" ", lines);
        } finally {
            Files.deleteIfExists(wav);
        }
    }

    static byte[] synthesize(String text, boolean hebrew) throws IOException, InterruptedException {
        Path wav = Files.createTempFile("solnolix-said", ".wav");
        try {
            String voice = hebrew ? "he" : "en-us+klatt2";
            run(List.of("espeak-ng", "-v", voice, "-s", "140", "-b", "1", "-w", wav.toString(), "--stdin"), text);
            return Files.readAllBytes(wav);
        } finally {
            Files.deleteIfExists(wav);
        }
    }

    private static String run(List<String> command, String stdin) throws IOException, InterruptedException {
        Path err = Files.createTempFile("solnolix-tool", ".err");
        try {
            Process p = new ProcessBuilder(command).redirectError(err.toFile()).start();
            try (var in = p.getOutputStream()) {
                if (stdin != null) in.write(stdin.getBytes(StandardCharsets.UTF_8));
            }
            byte[] out = p.getInputStream().readAllBytes();
            if (!p.waitFor(120, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                throw new IOException(command.get(0) + " timed out");
            }
            if (p.exitValue() != 0) {
                String why = Files.readString(err, StandardCharsets.UTF_8).strip();
                int nl = why.lastIndexOf('\n');
                throw new IOException(command.get(0) + " exit " + p.exitValue() + ": " + (nl >= 0 ? why.substring(nl + 1) : why));
            }
            return new String(out, StandardCharsets.UTF_8);
        } finally {
            Files.deleteIfExists(err);
        }
    }
}
