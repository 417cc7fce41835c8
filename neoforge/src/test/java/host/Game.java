package host;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** One booted game for the whole test run, as the loader boots a mod once per process. */
public final class Game {
    private static Host host;
    private static String bootOutput;

    private Game() {
    }

    public static synchronized Host host() {
        if (host == null) {
            System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
            bootOutput = capture(() -> {
                try {
                    host = Host.start("neoforge", Files.createTempDirectory("game"), false);
                } catch (java.io.IOException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
        return host;
    }

    public static String bootOutput() {
        host();
        return bootOutput;
    }

    /** Runs the lines as the player would type them; returns everything printed meanwhile. */
    public static String run(String... lines) {
        Host h = host();
        return capture(() -> {
            for (String line : lines) h.run(line);
        });
    }

    /** Takes every doll out of the player's level, so a test starts with none near. */
    public static void clearDolls() {
        for (net.minecraft.world.entity.Entity e : host().player.level().getAllEntities()) {
            if (e instanceof com.solnolix.entity.doll.DollEntity) e.discard();
        }
        run("tick 1");
    }

    /** Back in the overworld at spawn in the morning, with empty hands, no doll near and no ending. */
    public static void fresh() {
        clearDolls();
        for (int i = 0; i < host().player.getInventory().getContainerSize(); i++) {
            host().player.getInventory().setItem(i, net.minecraft.world.item.ItemStack.EMPTY);
        }
        run("/eclipse leave", "tp 0.5 64 0.5", "look 0 0", "time set 1000", "/eclipse ending clear");
    }

    /** Runs the lines and checks that what was printed holds {@code expected}; returns the output. */
    public static String expect(String expected, String... lines) {
        String out = run(lines);
        org.junit.Assert.assertTrue("expected \"" + expected + "\" in:\n" + out, out.contains(expected));
        return out;
    }

    public static Path gameDir() {
        return host().gameDir;
    }

    /** Everything printed while {@code r} runs. */
    public static synchronized String capture(Runnable r) {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            r.run();
        } finally {
            System.setOut(old);
        }
        String out = buf.toString(StandardCharsets.UTF_8);
        old.print(out);
        return out;
    }
}
