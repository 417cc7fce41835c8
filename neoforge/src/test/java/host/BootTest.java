package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

import org.junit.Test;

public class BootTest {

    @Test
    public void neoForgeBootsTheModWithItsContentAndClient() {
        String boot = Game.bootOutput();
        assertTrue(boot.contains("[She Remembers] Initialising. Curiosity before fear."));
        assertTrue(boot.contains("[She Remembers] Foundation ready. The world looks normal."));
        assertNotNull(BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("solnolix", "notebook")));
        assertNotNull(BuiltInRegistries.BLOCK.getValue(Identifier.fromNamespaceAndPath("solnolix", "sewing_table")));
        assertTrue(boot.contains("[chat] She Remembers — type /doll setup"));
    }

    @Test
    public void dedicatedServerRunsWithoutLoadingAClientClass() throws Exception {
        Path dir = Files.createTempDirectory("dedicated");
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-verbose:class", "-cp", System.getProperty("java.class.path"), "host.Main", "neoforge", dir.toString(), "--dedicated")
                .redirectErrorStream(true).start();
        p.getOutputStream().write("/eclipse doll\ntick 20\n/eclipse status\nstop\n".getBytes());
        p.getOutputStream().close();
        List<String> out = new String(p.getInputStream().readAllBytes()).lines().toList();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
        assertTrue(out.contains("[chat] It is here. (Its look follows your relationship stage — try /eclipse stage obsession.)"));
        assertFalse(out.stream().anyMatch(l -> l.contains("class,load") && l.matches(".* (com\\.solnolix\\.client|net\\.minecraft\\.client|com\\.mojang\\.blaze3d)\\..*")));
    }
}
