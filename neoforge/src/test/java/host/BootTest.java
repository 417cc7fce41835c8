/*
 * Checks the NeoForge host. The shared boot output carries the mod's startup lines, and its
 * notebook item and sewing table block are in the registries. A dedicated server run spawns the
 * doll, saves and stops without loading any client class.
 */
package host;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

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
    public void dedicatedServerRunsWithoutLoadingAClientClass() {
        // Game.launch with true is the dedicated server run this test is named for; the three
        // lines spawn the doll, tick, and ask for status.
        List<String> out = Game.launch(true, "/eclipse doll", "tick 20", "/eclipse status").lines().toList();
        assertTrue(out.contains("[host] saved and stopped"));
        assertTrue(out.contains("[chat] It is here. (Its look follows your relationship stage — try /eclipse stage obsession.)"));
        // Class-load lines are matched against the mod's client package and the game's client and
        // blaze3d packages; a single match fails the test.
        assertFalse(out.stream().anyMatch(l -> l.contains("class,load") && l.matches(".* (com\\.solnolix\\.client|net\\.minecraft\\.client|com\\.mojang\\.blaze3d)\\..*")));
    }
}
