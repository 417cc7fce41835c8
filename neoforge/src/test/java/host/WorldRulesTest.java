/*
 * Reloads the shared dialogue library through a classpath resource manager whose loader also sees
 * a temporary pack holding one malformed and one valid dialogue file. The test checks that the bad
 * file is logged and skipped while both the pack's line and the bundled lines load. A second
 * reload with the plain loader then drops the pack's line.
 */
package host;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solnolix.dialogue.DialogueLibrary;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.packs.resources.ClasspathResourceManager;

import org.junit.Test;

public class WorldRulesTest {

    @Test
    public void dialogueReloadSkipsABadFileAndKeepsTheRest() throws Exception {
        Path extra = Files.createTempDirectory("pack");
        Path dir = Files.createDirectories(extra.resolve("data/solnolix/dialogue"));
        // Unlike extra.json, this file has no lines array; its id in the skip message is built
        // from the namespace and the file name.
        Files.writeString(dir.resolve("broken.json"), "{\"category\": \"observation\"}");
        Files.writeString(dir.resolve("extra.json"), "{\"lines\": [\"entity.solnolix.line.extra.1\"]}");
        ClassLoader withPack = new URLClassLoader(new URL[] {extra.toUri().toURL()}, getClass().getClassLoader());
        String out = Game.capture(() -> DialogueLibrary.INSTANCE.reload(new ClasspathResourceManager("data", withPack)));
        assertTrue(out.contains("skipping malformed line 'solnolix:broken'"));
        assertTrue(DialogueLibrary.INSTANCE.byId("extra").isPresent());
        assertTrue(DialogueLibrary.INSTANCE.byId("first_glance").isPresent());
        DialogueLibrary.INSTANCE.reload(new ClasspathResourceManager("data", getClass().getClassLoader()));
        assertFalse(DialogueLibrary.INSTANCE.byId("extra").isPresent());
    }
}
