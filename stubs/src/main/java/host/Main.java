// The stand-in host's launcher: `host.Main neoforge|fabric [game folder] [--dedicated]` boots the mod, starts a
// server with one player, then takes that player's actions, one per line, from standard input.
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws IOException {
        // The log goes where the player's messages go, so one stream tells what happened in order.
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        if (args.length == 0) {
            System.err.println("usage: host.Main neoforge|fabric [game folder] [--dedicated]");
            System.exit(2);
        }
        Path gameDir = Path.of(".");
        boolean dedicated = false;
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("--dedicated")) dedicated = true;
            else gameDir = Path.of(args[i]);
        }
        Host host = Host.start(args[0], gameDir, dedicated);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!host.run(line)) break;
        }
        host.stop();
    }
}
