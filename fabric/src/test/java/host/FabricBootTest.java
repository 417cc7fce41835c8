/*
 * Boots the game on the Fabric host in a temporary game folder, then drives it with console lines
 * through Host.run and checks what each step printed. The boot, a wood errand, a felled tree and a
 * written line to the doll are played in that order on one Host. That Host sits in a one-slot
 * array so the lambdas can fill it and read it. Every step's output is taken by capture, which
 * swaps System.out only while its Runnable runs.
 */
package host;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.minecraft.world.item.Items;

import org.junit.Test;

/** The Fabric side runs the same game: its boot, a command, and jobs ticked through the Fabric events. */
public class FabricBootTest {

    /**
     * Sends System.out into a UTF-8 buffer while r runs. The old stream is put back in finally, so
     * an exception inside r cannot leave later output swallowed. Returns everything printed during
     * the run.
     */
    private static String capture(Runnable r) {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            r.run();
        } finally {
            System.setOut(old);
        }
        return buf.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void fabricBootsAndItsEventsDriveTheGame() throws Exception {
        // Sends the simple logger's lines to standard output, so mod log lines land in what
        // capture collects.
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        // A one-element array is used because a lambda may only capture effectively final locals;
        // the boot lambda fills slot 0 and every later step reads it.
        Host[] host = new Host[1];
        String boot = capture(() -> {
            try {
                java.nio.file.Path dir = Files.createTempDirectory("fabric");
                // No brain: an Ollama on this machine's default port would answer for her.
                Files.createDirectories(dir.resolve("config"));
                // The client config is written before Host.start, so the brain URL with port 1 is
                // what boot reads.
                Files.writeString(dir.resolve("config/solnolix-client.toml"), "[local]\nollamaUrl = \"http://127.0.0.1:1\"\n");
                host[0] = Host.start("fabric", dir, false);
            } catch (java.io.IOException e) {
                // A checked IOException cannot leave a Runnable, so it is rethrown unchecked and
                // fails the test.
                throw new IllegalStateException(e);
            }
        });
        assertTrue(boot, boot.contains("[She Remembers] Content registered, hooks wired."));
        assertTrue(boot, boot.contains("[She Remembers] Client ready. Press V to speak to her."));
        assertTrue(boot, boot.contains("[dialogue] loaded 18 entity line(s)"));

        String errand = capture(() -> {
            // The doll is spawned and given five ticks before the errand order. The 3400 ticks
            // give the errand time to go and come back with logs.
            for (String line : new String[] {"/eclipse doll", "tick 5", "/eclipse errand wood", "tick 3400"}) host[0].run(line);
        });
        assertTrue(errand, errand.contains("She is going. Watch her leave"));
        assertTrue(host[0].player.getInventory().hasAnyMatching(s -> s.is(Items.OAK_LOG)));

        String tree = capture(() -> {
            host[0].run("tp 200.5 64 0.5");
            // A trunk of five logs at x 205, z 5, y 64 to 68. The loop below tops it with a 5x5
            // layer of leaves at y 68, skipping the trunk cell, which makes 24 leaves.
            for (int y = 64; y <= 68; y++) host[0].run("place 205 " + y + " 5 solnolix:forgotten_log");
            for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
                if (dx != 0 || dz != 0) host[0].run("place " + (205 + dx) + " 68 " + (5 + dz) + " solnolix:forgotten_leaves");
            }
            // Cutting the bottom log and then running 60 ticks should bring the tree down with the
            // wood-fall sound.
            host[0].run("break 205 64 5");
            host[0].run("tick 60");
        });
        assertTrue(tree, tree.contains("[sound] minecraft:block.wood.fall"));
        assertTrue(capture(() -> host[0].run("/doll setup")).contains("— the doll — checking…"));
        String talk = capture(() -> {
            for (String line : new String[] {"/doll write", "tick 2", "type hello little one"}) host[0].run(line);
        });
        // Her answer is made off the game thread: the game runs in real time until it comes (a minute at most).
        for (long end = System.currentTimeMillis() + 60_000; !talk.contains("[chat] the doll: ") && System.currentTimeMillis() < end; ) {
            // Each round waits 100 and appends its output. The loop ends once the doll's chat line
            // appears or 60 seconds of wall time pass; the assertions then report the whole text.
            talk += capture(() -> host[0].run("wait 100"));
        }
        assertTrue(talk, talk.contains("[screen] Write to Her"));
        assertTrue(talk, talk.contains("[chat] the doll: "));
    }
}
