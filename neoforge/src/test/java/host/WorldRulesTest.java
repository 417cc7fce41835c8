package host;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solnolix.dialogue.DialogueLibrary;
import com.solnolix.world.BuiltHeuristic;
import com.solnolix.world.FlatMarkBlock;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.world.level.block.Blocks;

import org.junit.Test;

public class WorldRulesTest {

    @Test
    public void dialogueReloadSkipsABadFileAndKeepsTheRest() throws Exception {
        Path extra = Files.createTempDirectory("pack");
        Path dir = Files.createDirectories(extra.resolve("data/solnolix/dialogue"));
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

    @Test
    public void buildsAreKnownByTheirBlocksAndFencesPen() {
        ServerLevel level = Game.host().server.overworld();
        BlockPos site = new BlockPos(300, 64, 300);
        assertTrue(FlatMarkBlock.canOccupy(level, site));
        assertFalse(FlatMarkBlock.canOccupy(level, site.below()));
        assertFalse(BuiltHeuristic.touchesSomethingBuilt(level, site));
        assertFalse(BuiltHeuristic.penned(level, site, 6));

        level.setBlockAndUpdate(site.offset(1, 0, 1), Blocks.COBBLESTONE.defaultBlockState());
        assertTrue(BuiltHeuristic.touchesSomethingBuilt(level, site));
        assertFalse(BuiltHeuristic.touchesSomethingBuilt(level, site.offset(-2, 0, 0)));
        assertFalse(BuiltHeuristic.touchesSomethingBuilt(level, Set.of(site), Set.of(site.offset(1, 0, 1))));

        level.setBlockAndUpdate(site.offset(6, 1, 0), Blocks.COBBLESTONE_WALL.defaultBlockState());
        assertTrue(BuiltHeuristic.penned(level, site, 6));
        assertFalse(BuiltHeuristic.penned(level, site.offset(-1, 0, 0), 6));
    }
}
