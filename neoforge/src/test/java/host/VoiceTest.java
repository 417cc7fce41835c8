package host;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import services.AiServer;

/**
 * Her brain and ears against the service stand-ins (jobs 54 and 56 to 59 with a brain):
 * each game runs in its own process, its microphone playing a WAV spoken by espeak-ng.
 */
public class VoiceTest {
    private static AiServer server;
    private static Path mic;

    /** Words spoken by espeak-ng into a WAV, in the voice the recogniser hears best, at the microphone's 16 kHz. */
    private static Path said(String words) throws Exception {
        // espeak-ng writes at its own sample rate, so sox converts the result to 16 kHz mono. Each
        // waitFor lets one step finish before the next reads its file.
        Path spoken = Files.createTempFile("spoken", ".wav");
        Path wav = Files.createTempFile("said", ".wav");
        new ProcessBuilder("espeak-ng", "-v", "en-us+klatt3", "-s", "150", "-w", spoken.toString(), words).start().waitFor();
        new ProcessBuilder("sox", spoken.toString(), "-r", "16000", "-c", "1", wav.toString()).start().waitFor();
        return wav;
    }

    @BeforeClass
    public static void startServices() throws Exception {
        server = AiServer.start(0);
        // This one clip is the default microphone for every test. The continuous-listening test
        // records its own.
        mic = said("where is my house");
    }

    @AfterClass
    public static void stopServices() {
        server.stop();
    }

    /** A game whose client config points her brain at the stand-in, the given way, fed the lines; it runs till stopped. */
    private static Game.Session start(Path mic, String brain, String extraConfig, String... lines) {
        try {
            Path dir = Files.createTempDirectory("voice");
            // "down" keeps the OpenAI config but aims it at port 1 instead of the server's port,
            // so every call fails to connect.
            String url = "http://127.0.0.1:" + (brain.equals("down") ? 1 : server.port());
            String whisper = Path.of("..", "stubs", "bin", "whisper-cli").toAbsolutePath().normalize().toString();
            Files.createDirectories(dir.resolve("config"));
            Files.writeString(dir.resolve("config/solnolix-common.toml"), "[general]\ndeveloperMode = true\n");
            // The "ollama" default also points speech recognition at the whisper-cli script.
            // extraConfig is appended after the brain's sections.
            Files.writeString(dir.resolve("config/solnolix-client.toml"), switch (brain) {
                case "openai", "down" -> "[ai]\nenabled = true\napiKey = \"test\"\nbaseUrl = \"" + url + "/v1\"\n";
                case "gemini" -> "[local]\nuseLocalOllama = false\n[gemini]\ngeminiApiKey = \"test\"\ngeminiBaseUrl = \"" + url + "/v1beta\"\n";
                default -> "[local]\nollamaUrl = \"" + url + "\"\n[whisper]\nwhisperExe = \"" + whisper + "\"\nwhisperModel = \"" + whisper + "\"\n";
            } + extraConfig);
            // Each game gets its own temporary directory, so its config and speakers file are
            // never shared with another game.
            Game.Session game = new Game.Session(List.of("-Dsolnolix.mic=" + mic, "-Dsolnolix.speakers=" + dir.resolve("speakers.wav")), dir);
            game.send(lines);
            return game;
        } catch (java.io.IOException e) {
            // The IOException is wrapped in an unchecked exception so the tests calling this need
            // no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** As {@link #start}, run in real time until what it printed satisfies {@code done} (a minute at most); all it printed. */
    private static String play(Path mic, String brain, String extraConfig, Predicate<String> done, String... lines) {
        Game.Session game = start(mic, brain, extraConfig, lines);
        // If the minute runs out, the game is still stopped and its output returned, so the
        // failing assertion can show it.
        game.await(done, 60_000);
        return game.stop();
    }

    private static String play(String brain, String extraConfig, Predicate<String> done, String... lines) {
        return play(mic, brain, extraConfig, done, lines);
    }

    private static final String[] NEAR_HER = {"/eclipse doll", "/eclipse stage communication", "tick 620"};
    private static final String[] TALK = {"key talk down", "wait 3000", "key talk up"};

    /**
     * Returns a followed by b, leaving both arrays as they were.
     */
    private static String[] with(String[] a, String... b) {
        String[] out = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /** Her chat line after the player's {@code said}, or "" while there is none. */
    private static String reply(String out, String said) {
        // The search for her line starts only after the player's line, so an earlier line of hers
        // is not taken as the reply.
        int at = out.indexOf("you said: " + said);
        int reply = at < 0 ? -1 : out.indexOf("[chat] the doll: ", at);
        // Only her first line is kept. An empty result lets the tests use this as a "not yet" test
        // while they wait.
        return reply < 0 ? "" : out.substring(reply).lines().findFirst().orElse("");
    }

    private static int count(String out, String what) {
        // The limit -1 keeps trailing empty parts, so an occurrence at the very end still counts.
        // For example, "a;b;" split on ";" gives 3 parts, so the count is 2.
        return out.split(java.util.regex.Pattern.quote(what), -1).length - 1;
    }

    @Test
    public void typedWordsGetHerBrainsAnswer() {
        // Waits for both the model marker and her reply, so the assertions see the whole exchange.
        String out = play("ollama", "", o -> o.contains("(MODEL)") && !reply(o, "do you remember").isEmpty(),
                with(NEAR_HER, "/doll write", "tick 2", "type do you remember my house?"));
        assertTrue(out, out.contains("(MODEL)"));
        String reply = reply(out, "do you remember");
        assertTrue(out, reply.toLowerCase().matches(".*(house|remember).*"));
    }

    @Test
    public void pushToTalkIsHeardThroughWhisperOpenAiAndGemini() {
        // Each brain runs in a fresh game, and its name prefixes the failure message.
        for (String brain : List.of("ollama", "openai", "gemini")) {
            String out = play(brain, "", o -> o.contains("[chat] you said: where is my") && o.contains("(MODEL)"), with(NEAR_HER, TALK));
            assertTrue(brain + ":\n" + out, out.contains("[chat] you said: where is my"));
            assertTrue(brain + ":\n" + out, out.contains("(MODEL)"));
        }
    }

    @Test
    public void anUnreachableServiceShowsHerErrorInRed() {
        String out = play("down", "", o -> o.contains("[chat] voice error: "), with(NEAR_HER, TALK));
        assertTrue(out, out.contains("[chat] voice error: "));
    }

    /** The verifier's ratio line is logged only for what her brain wrote: one of her own lines must be such. */
    private static boolean spokeOwnBrainLine(String out) {
        // From each "auto (" line it takes the text after the ": " that follows. It then looks for
        // a "2nd-person" line ending in that text in quotes.
        return out.lines().filter(l -> l.contains("[voice] auto ("))
                .map(l -> l.substring(l.indexOf(": ", l.indexOf("auto (")) + 2))
                .anyMatch(text -> out.lines().anyMatch(l -> l.contains("[voice] 2nd-person") && l.endsWith("'" + text + "'")));
    }

    @Test
    public void sheSpeaksOnHerOwnThroughHerBrain() {
        Game.Session game = start(mic, "ollama", "", with(NEAR_HER, "/eclipse stage familiarity", "tick 620"));
        // At most 30 rounds of 6000 ticks, each awaited up to 5 s. It stops as soon as one of her
        // own lines is found.
        for (int i = 0; i < 30 && !spokeOwnBrainLine(game.output()); i++) {
            game.send("tick 6000");
            game.await(VoiceTest::spokeOwnBrainLine, 5000);
        }
        String out = game.stop();
        assertTrue(out, spokeOwnBrainLine(out));
    }

    @Test
    public void continuousListeningHearsWithoutTheKey() throws Exception {
        // Its soft first sound is below the voice threshold: the lead-in keeps it.
        String out = play(said("tell me about the stars"), "ollama", "[listening]\ncontinuousListening = true\n",
                o -> o.contains("[chat] you said: "), NEAR_HER);
        assertTrue(out, out.contains("[chat] you said: tell me about the stars"));
    }

    /**
     * Types to her until {@code seen} is printed, each exchange awaited before the next, and tries again while the
     * roll refuses (30 answered exchanges at most, so a working roll of one in two fails below one in a billion).
     */
    private static String talkUntil(String extraConfig, String seen, long afterEachMs) {
        Game.Session game = start(mic, "ollama", extraConfig, with(NEAR_HER, "/eclipse stage familiarity", "tick 620"));
        // tries also counts dropped lines, so a game that never answers still ends after 60 sends.
        // With a roll of one in two, 30 answered misses happen with probability 0.5^30 ≈
        // 9.3×10⁻¹⁰.
        for (int tries = 0, answered = 0; tries < 60 && answered < 30 && !game.output().contains(seen); tries++) {
            // The count is taken before sending, so the wait below sees only the new exchange.
            int before = count(game.output(), "text exchange:");
            game.send("/doll write", "tick 2", "type do you remember my house?");
            // A line typed while she still speaks is dropped: it is typed again.
            if (!game.await(o -> count(o, "text exchange:") > before, 15_000)) continue;
            answered++;
            game.await(o -> o.contains(seen), afterEachMs);
        }
        return game.stop();
    }

    @Test
    public void onceTheBondIsRealSheMayKeepSilentOrAddAnAfterthought() {
        // Each chance is set with the other at 0, so one behaviour cannot hide the other.
        String silent = talkUntil("[doll]\nsilenceChance = 50\nafterthoughtChance = 0\n", "(SILENCE)", 4000);
        assertTrue(silent, silent.contains("(SILENCE)"));
        // Her afterthought comes 4 to 12 s after her chimes end, unless a new exchange has begun.
        String after = talkUntil("[doll]\nafterthoughtChance = 60\nsilenceChance = 0\n", "[voice] afterthought='", 25_000);
        assertTrue(after, after.contains("[voice] afterthought='"));
    }
}
