/*
 * Checks that the config files are written with their comments and that a live edit is reloaded.
 * It then checks that world data files survive a stop and restart, and that a world file moved
 * back to the flat layout is revived.
 */
package host;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class ConfigAndSavesTest {

    @Test
    public void configFilesAreWrittenAndALiveEditIsReloaded() throws Exception {
        Path config = Game.gameDir().resolve("config");
        // Each file carries the comments its settings are defined with.
        assertTrue(Files.readString(config.resolve("solnolix-common.toml")).contains(
                "#She Remembers — a slow psychological-horror experience."));
        assertTrue(Files.readString(config.resolve("solnolix-client.toml")).contains(
                "\t#Master switch. Set true and fill apiKey to talk to the Doll.\n\tenabled = false"));
        assertTrue(Files.readString(config.resolve("solnolix-visuals.toml")).contains(
                "#HOW THE MOD PAINTS YOUR SCREEN — and how to tell it not to."));
        Path common = config.resolve("solnolix-common.toml");
        String text = Files.readString(common);
        try {
            // With debug commands turned off on disk, /eclipse must stop being a known command
            // once the file is reloaded.
            Files.writeString(common, text.replace("enableDebugCommands = true", "enableDebugCommands = false"));
            String out = "";
            // Polls up to 100 times, 100 ms apart, which is about ten seconds.
            for (int i = 0; i < 100 && !out.contains("Unknown command"); i++) {
                Thread.sleep(100);
                out = Game.run("/eclipse status");
            }
            assertTrue(out.contains("Unknown command"));
        } finally {
            // The original text is written back in finally, and the loop waits until /eclipse net
            // answers again so later tests have the debug commands.
            Files.writeString(common, text);
            for (int i = 0; i < 100 && !Game.run("/eclipse net").contains("payloads"); i++) Thread.sleep(100);
        }
    }

    @Test
    public void worldSavesSurviveAStopAndARestartAndLegacyFilesAreRevived() throws Exception {
        Game.run("/eclipse pillar uncertainty set 33", "/eclipse language reset", "/eclipse language teach quiet lantern");
        Host h = Game.host();
        h.stop();
        // Once the server stops, each data file is in the solnolix folder under world/data.
        Path data = h.gameDir.resolve("world/data");
        for (String f : new String[] {"solnolix_world", "solnolix_language", "solnolix_errands"}) {
            assertTrue(Files.isRegularFile(data.resolve("solnolix/" + f + ".dat")));
        }
        // Moving the world file up into world/data gives the flat layout that must be revived on
        // start.
        Files.move(data.resolve("solnolix/solnolix_world.dat"), data.resolve("solnolix_world.dat"));
        String out = Game.capture(() -> {
            // The server is started before the login.
            h.startServer();
            h.login();
        });
        assertTrue(out.contains("Revived solnolix:solnolix_world from its 1.21.1 flat file"));
        // The pillar value set before the stop is back after the revival.
        assertTrue(Game.run("/eclipse status").contains("uncertainty  33.0"));
        // The language data, kept in its own file, still lists the taught words.
        assertTrue(Game.run("/eclipse language show").contains("top: quiet, lantern"));
    }
}
