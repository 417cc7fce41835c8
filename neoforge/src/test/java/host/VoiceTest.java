package host;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import services.AiServer;

/**
 * Her brain and ears against the service stand-ins (jobs 54 and 56 to 59 with a brain, and 51's spoken errand):
 * each game runs in its own process, its microphone playing a WAV spoken by espeak-ng.
 */
public class VoiceTest {
    private static AiServer server;
    private static Path mic;

    /** Words spoken by espeak-ng into a WAV, in the voice the recogniser hears best, at the microphone's 16 kHz. */
    private static Path said(String words) throws Exception {
        Path spoken = Files.createTempFile("spoken", ".wav");
        Path wav = Files.createTempFile("said", ".wav");
        new ProcessBuilder("espeak-ng", "-v", "en-us+klatt3", "-s", "150", "-w", spoken.toString(), words).start().waitFor();
        new ProcessBuilder("sox", spoken.toString(), "-r", "16000", "-c", "1", wav.toString()).start().waitFor();
        return wav;
    }

    @BeforeClass
    public static void startServices() throws Exception {
        server = AiServer.start(0);
        mic = said("where is my house");
    }

    @AfterClass
    public static void stopServices() {
        server.stop();
    }

    /** A game whose client config points her brain at the stand-in, the given way; the lines are its input. */
    private static String play(String brain, String extraConfig, String... lines) {
        return play(mic, brain, extraConfig, lines);
    }

    private static String play(Path mic, String brain, String extraConfig, String... lines) {
        try {
            Path dir = Files.createTempDirectory("voice");
            String url = "http://127.0.0.1:" + (brain.equals("down") ? 1 : server.port());
            String whisper = Path.of("..", "stubs", "bin", "whisper-cli").toAbsolutePath().normalize().toString();
            Files.createDirectories(dir.resolve("config"));
            Files.writeString(dir.resolve("config/solnolix-common.toml"), "[general]\ndeveloperMode = true\n");
            Files.writeString(dir.resolve("config/solnolix-client.toml"), switch (brain) {
                case "openai", "down" -> "[ai]\nenabled = true\napiKey = \"test\"\nbaseUrl = \"" + url + "/v1\"\n";
                case "gemini" -> "[local]\nuseLocalOllama = false\n[gemini]\ngeminiApiKey = \"test\"\ngeminiBaseUrl = \"" + url + "/v1beta\"\n";
                default -> "[local]\nollamaUrl = \"" + url + "\"\n[whisper]\nwhisperExe = \"" + whisper + "\"\nwhisperModel = \"" + whisper + "\"\n";
            } + extraConfig);
            return Game.launch(List.of("-Dsolnolix.mic=" + mic, "-Dsolnolix.speakers=" + dir.resolve("speakers.wav")), dir, false, lines);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final String[] NEAR_HER = {"/eclipse doll", "/eclipse stage communication", "tick 620", "wait 1000"};
    private static final String[] TALK = {"key talk down", "wait 3000", "key talk up", "wait 8000"};

    private static String[] with(String[] a, String... b) {
        String[] out = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    @Test
    public void typedWordsGetHerBrainsAnswer() {
        String out = play("ollama", "", with(NEAR_HER, "/doll write", "tick 2", "type do you remember my house?", "wait 6000"));
        assertTrue(out, out.contains("(MODEL)"));
        String reply = out.substring(out.indexOf("[chat] the doll: ", out.indexOf("you said: do you remember")));
        assertTrue(reply, reply.lines().findFirst().orElse("").toLowerCase().matches(".*(house|remember).*"));
    }

    @Test
    public void pushToTalkIsHeardThroughWhisperOpenAiAndGemini() {
        for (String brain : List.of("ollama", "openai", "gemini")) {
            String out = play(brain, "", with(NEAR_HER, TALK));
            assertTrue(brain + ":\n" + out, out.contains("[chat] you said: where is my"));
            assertTrue(brain + ":\n" + out, out.contains("(MODEL)"));
        }
    }

    @Test
    public void anUnreachableServiceShowsHerErrorInRedAndHerOwnLinesStandIn() {
        String out = play("down", "", with(NEAR_HER, TALK));
        assertTrue(out, out.contains("[chat] voice error: "));
        String typed = play("down", "", with(NEAR_HER, "/doll write", "tick 2", "type do you remember my house?", "wait 4000"));
        assertTrue(typed, typed.contains("(AUTHORED)") && typed.contains("[chat] the doll: "));
    }

    @Test
    public void anErrandAskedAloudSendsHerOutAndTeachesHerTheWords() throws Exception {
        String out = play(said("please get me some food"), "ollama", "", with(NEAR_HER, "time set 1000",
                "key talk down", "wait 3000", "key talk up", "wait 8000", "/eclipse errand recall"));
        assertTrue(out, out.contains("[chat] you said: please get me some food"));
        assertTrue(out, out.contains("[language] learned from Player: 'please get me some food'"));
        assertTrue(out, out.contains("Called back."));
    }

    @Test
    public void sheSpeaksOnHerOwnThroughHerBrain() {
        String out = play("ollama", "", with(NEAR_HER, "/eclipse stage familiarity", "tick 620", "wait 2000",
                "tick 6000", "wait 3000", "tick 6000", "wait 3000", "tick 6000", "wait 3000"));
        // The verifier's ratio line is logged only for what her brain wrote: one of her own lines must be such.
        assertTrue(out, out.lines().filter(l -> l.contains("[voice] auto ("))
                .map(l -> l.substring(l.indexOf(": ", l.indexOf("auto (")) + 2))
                .anyMatch(text -> out.lines().anyMatch(l -> l.contains("[voice] 2nd-person") && l.endsWith("'" + text + "'"))));
    }

    @Test
    public void continuousListeningHearsWithoutTheKey() {
        String out = play("ollama", "[listening]\ncontinuousListening = true\n", with(NEAR_HER, "wait 9000"));
        assertTrue(out, out.contains("[chat] you said: where is my"));
    }

    /** The typed exchange, n times over, each given time to be answered. */
    private static String[] exchanges(int n, int waitMs) {
        String[] lines = with(NEAR_HER, "/eclipse stage familiarity", "tick 620");
        for (int i = 0; i < n; i++) lines = with(lines, "/doll write", "tick 2", "type do you remember my house?", "wait " + waitMs);
        return lines;
    }

    @Test
    public void onceTheBondIsRealSheMayKeepSilentOrAddAnAfterthought() {
        String silent = play("ollama", "[doll]\nsilenceChance = 50\n", exchanges(10, 4500));
        assertTrue(silent, silent.contains("(SILENCE)"));
        // Her afterthought comes 4 to 12 s after her chimes end, unless a new exchange has begun.
        String after = play("ollama", "[doll]\nafterthoughtChance = 60\nsilenceChance = 0\n", exchanges(6, 15000));
        assertTrue(after, after.contains("[voice] afterthought='"));
    }
}
