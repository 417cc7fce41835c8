package host;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** One booted game for the whole test run, as the loader boots a mod once per process. */
public final class Game {
    /**
     * One host serves every test class, so a test that changes the world leaves that state behind
     * unless it calls fresh.
     */
    private static Host host;
    private static String bootOutput;

    private Game() {
    }

    public static synchronized Host host() {
        if (host == null) {
            // This is set before booting, because the simple logger reads its properties when it
            // first starts. Log lines then reach System.out, where capture sees them.
            System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
            bootOutput = capture(() -> {
                try {
                    Path dir = Files.createTempDirectory("game");
                    // The directors report through her verbose log, and presence cues come often.
                    Files.createDirectories(dir.resolve("config"));
                    // At 20 ticks a second, presence cues come every 10 to 20 seconds.
                    Files.writeString(dir.resolve("config/solnolix-common.toml"), "[general]\ndeveloperMode = true\n"
                            + "[presence]\nminIntervalTicks = 200\nmaxIntervalTicks = 400\n");
                    // No brain: an Ollama on this machine's default port would answer for her.
                    Files.writeString(dir.resolve("config/solnolix-client.toml"), "[local]\nollamaUrl = \"http://127.0.0.1:1\"\n");
                    host = Host.start("neoforge", dir, false);
                } catch (java.io.IOException e) {
                    // A Runnable cannot throw IOException, so it is rethrown unchecked.
                    throw new IllegalStateException(e);
                }
            });
        }
        return host;
    }

    public static String bootOutput() {
        // Boots the game if nothing has booted it yet, so the boot output exists.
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

    /** Runs the lines, then the game in real time until what was printed satisfies {@code done} (a minute at most). */
    public static String runUntil(java.util.function.Predicate<String> done, String... lines) {
        String out = run(lines);
        // Stops after 60 000 ms of wall time even if done never matches, and asserts nothing, so
        // the caller must check the text.
        for (long end = System.currentTimeMillis() + 60_000; !done.test(out) && System.currentTimeMillis() < end; ) out += run("wait 100");
        return out;
    }

    /** Takes every doll out of the player's level, so a test starts with none near. */
    public static void clearDolls() {
        for (net.minecraft.world.entity.Entity e : host().player.level().getAllEntities()) {
            if (e instanceof com.solnolix.entity.doll.DollEntity) e.discard();
        }
        // One tick lets the level drop the discarded dolls.
        run("tick 1");
    }

    /** The same world after a stop and a new start. */
    public static void restart() {
        Host h = host();
        capture(() -> {
            // The world folder is kept, so the same world loads again.
            h.stop();
            h.startServer();
            h.login();
        });
    }

    /** A new world, as when the player quits to the title screen and creates another: the mod stays loaded. */
    public static void fresh() {
        Host h = host();
        capture(() -> {
            h.stop();
            try (java.util.stream.Stream<Path> files = Files.walk(h.gameDir.resolve("world"))) {
                // Sorting in reverse visits children before their folder, because a folder must be
                // empty before it can be deleted. Failed deletes are ignored.
                files.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
            h.startServer();
            h.login();
        });
    }

    /**
     * A new game in its own process, started by the launcher: the lines are its input, and it prints this. A
     * dedicated server also lists each class it loads.
     */
    public static String launch(boolean dedicated, String... lines) {
        // Only a dedicated server gets -verbose:class.
        return launch(dedicated ? java.util.List.of("-verbose:class") : java.util.List.of(), dedicated, lines);
    }

    /** As {@link #launch(boolean, String...)}, with options for the Java that runs it. */
    public static String launch(java.util.List<String> javaOptions, boolean dedicated, String... lines) {
        try {
            return launch(javaOptions, Files.createTempDirectory("launch"), dedicated, lines);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** As {@link #launch(java.util.List, boolean, String...)}, in a game folder made ready beforehand. */
    public static String launch(java.util.List<String> javaOptions, Path dir, boolean dedicated, String... lines) {
        try {
            java.util.List<String> command = new java.util.ArrayList<>();
            command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
            command.addAll(javaOptions);
            // The child gets the same class path as the tests, so it runs the same compiled game.
            command.addAll(java.util.List.of("-cp", System.getProperty("java.class.path"), "host.Main", "neoforge", dir.toString()));
            if (dedicated) command.add("--dedicated");
            // Stderr is merged into stdout, so one stream holds all the text and only one pipe has
            // to be drained.
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            // All input goes in at once with a trailing stop, and closing stdin ends it, so the
            // child runs through and exits.
            p.getOutputStream().write((String.join("\n", lines) + "\nstop\n").getBytes(StandardCharsets.UTF_8));
            p.getOutputStream().close();
            // Output is read fully before waitFor. Waiting first could stall on a full output
            // pipe.
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            p.waitFor();
            return out;
        } catch (java.io.IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A game in its own process, started by the launcher in a game folder made ready beforehand, fed line by line. */
    public static final class Session {
        private final Process process;
        private final java.io.Writer in;
        /**
         * StringBuffer is used because the reader thread appends while await and output read.
         */
        private final StringBuffer out = new StringBuffer();
        private final Thread reader;
        /**
         * The wall time by which the "wait" lines already sent should be done.
         */
        private long busyUntil = System.currentTimeMillis();

        public Session(java.util.List<String> javaOptions, Path dir) {
            java.util.List<String> command = new java.util.ArrayList<>();
            command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
            command.addAll(javaOptions);
            command.addAll(java.util.List.of("-cp", System.getProperty("java.class.path"), "host.Main", "neoforge", dir.toString()));
            try {
                process = new ProcessBuilder(command).redirectErrorStream(true).start();
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            in = new java.io.OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
            reader = new Thread(() -> {
                try (java.io.BufferedReader r = process.inputReader(StandardCharsets.UTF_8)) {
                    for (String line; (line = r.readLine()) != null; ) out.append(line).append('\n');
                } catch (java.io.IOException e) {
                    out.append(e).append('\n');
                }
            });
            // A daemon thread does not keep the test JVM alive if the child hangs.
            reader.setDaemon(true);
            reader.start();
        }

        /** Hands the game these lines as its input. */
        public void send(String... lines) {
            try {
                for (String line : lines) {
                    in.write(line + "\n");
                    // Waits add up from the later of now and busyUntil. Two "wait 200" lines sent
                    // at once put busyUntil 400 ms ahead.
                    if (line.startsWith("wait ")) busyUntil = Math.max(busyUntil, System.currentTimeMillis()) + Long.parseLong(line.substring(5));
                }
                in.flush();
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }

        /** Runs the game in real time until what it printed satisfies {@code done}, at most {@code capMs}; whether it did. */
        public boolean await(java.util.function.Predicate<String> done, long capMs) {
            long end = System.currentTimeMillis() + capMs;
            while (!done.test(out.toString())) {
                // On timeout or process death, one last test still counts output that arrived
                // during the final sleep.
                if (System.currentTimeMillis() > end || !process.isAlive()) return done.test(out.toString());
                // Another wait is sent only when fewer than 100 ms of sent wait time remain, so
                // waits do not pile up in the input.
                if (busyUntil < System.currentTimeMillis() + 100) send("wait 200");
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            return true;
        }

        /** Everything printed so far. */
        public String output() {
            return out.toString();
        }

        /** Stops the game; returns everything it printed. */
        public String stop() {
            try {
                send("stop");
                // Closing stdin after stop, then waiting for the process and joining the reader,
                // makes sure the last output lines are in out.
                in.close();
                process.waitFor();
                reader.join();
            } catch (java.io.IOException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return out.toString();
        }
    }

    /** Runs {@code r} and checks that what was printed meanwhile holds {@code expected}. */
    public static String expect(String expected, Runnable r) {
        String out = capture(r);
        org.junit.Assert.assertTrue("expected \"" + expected + "\" in:\n" + out, out.contains(expected));
        return out;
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
            // Restored in finally, so a failing runnable does not leave System.out redirected.
            System.setOut(old);
        }
        String out = buf.toString(StandardCharsets.UTF_8);
        // Echoing to the previous stream keeps the text in the test log. When captures nest, the
        // outer capture receives the inner one's output.
        old.print(out);
        return out;
    }
}
