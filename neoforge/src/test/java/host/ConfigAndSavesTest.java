package host;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class ConfigAndSavesTest {

    @Test
    public void configFilesAreWrittenAndALiveEditIsReloaded() throws Exception {
        Path config = Game.gameDir().resolve("config");
        for (String f : new String[] {"solnolix-common.toml", "solnolix-client.toml", "solnolix-visuals.toml"}) {
            assertTrue(Files.readString(config.resolve(f)).contains("#"));
        }
        Path common = config.resolve("solnolix-common.toml");
        String text = Files.readString(common);
        try {
            Files.writeString(common, text.replace("enableDebugCommands = true", "enableDebugCommands = false"));
            String out = "";
            for (int i = 0; i < 100 && !out.contains("Unknown command"); i++) {
                Thread.sleep(100);
                out = Game.run("/eclipse status");
            }
            assertTrue(out.contains("Unknown command"));
        } finally {
            Files.writeString(common, text);
            for (int i = 0; i < 100 && !Game.run("/eclipse net").contains("payloads"); i++) Thread.sleep(100);
        }
    }

    @Test
    public void worldSavesSurviveAStopAndARestartAndLegacyFilesAreRevived() throws Exception {
        Game.run("/eclipse pillar uncertainty set 33", "/eclipse language reset", "/eclipse language teach quiet lantern");
        Host h = Game.host();
        h.stop();
        Path data = h.gameDir.resolve("world/data");
        for (String f : new String[] {"solnolix_world", "solnolix_language", "solnolix_errands"}) {
            assertTrue(Files.isRegularFile(data.resolve("solnolix/" + f + ".dat")));
        }
        Files.move(data.resolve("solnolix/solnolix_world.dat"), data.resolve("solnolix_world.dat"));
        String out = Game.capture(() -> {
            h.startServer();
            h.login();
        });
        assertTrue(out.contains("Revived solnolix:solnolix_world from its 1.21.1 flat file"));
        assertTrue(Game.run("/eclipse status").contains("uncertainty  33.0"));
        assertTrue(Game.run("/eclipse language show").contains("top: quiet, lantern"));
    }
}
