/*
 * Uses the mod's items and blocks as the player would and checks both the printed replies and the
 * resulting game state. Notebook pages accrue with ticks and with days, and the notebook is tried
 * as a ward once the monster's fate tier reaches 3. The key's travel and cooldown, placing and
 * picking up the doll, relic carvings, the sewing table's three endings and the forest's generated
 * ground and ruins each get a test. Most tests end by clearing dolls or starting another fresh
 * world, so the shared game is left clean.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solnolix.registry.EclipseBlocks;
import com.solnolix.world.EclipseDimensions;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Items and blocks used as the player uses them (jobs 28 to 33). */
public class ItemsAndBlocksTest {

    @Test
    public void notebookOpensItsScreenAndWardsOffTheMonster() {
        Game.fresh();
        Game.run("give solnolix:notebook", "/eclipse stage communication");
        // Two runs of 200 ticks give the first page; setting time to 25000, past one 24000-tick
        // day, gives the second.
        Game.expect("pages: 1", "tick 200", "tick 200", "/eclipse status");
        Game.expect("pages: 2", "time set 25000", "tick 200", "/eclipse status");
        Game.expect("[screen] Notebook", "use");
        Game.expect("solnolix:notebook | ", "inv");
        // Spawns the doll, invites the monster and turns the player around, then polls fate up to
        // 40 times with 10 ticks between, 400 ticks at most, until tier=3 shows.
        Game.run("/eclipse doll", "/eclipse monster", "look 180 0");
        for (int i = 0; i < 40 && !Game.run("/eclipse fate").contains("tier=3"); i++) Game.run("tick 10");
        String ward = Game.run("use");
        // Either reply passes: a page torn away, or the last page gone.
        assertTrue(ward, ward.contains("a page tears away.") || ward.contains("The pages are gone. Nothing holds her now."));
        Game.clearDolls();
    }

    @Test
    public void eclipseKeyTravelsBothWaysAndCoolsDown() {
        Game.fresh();
        Game.run("give solnolix:eclipse_key");
        Game.expect("The way opens. You step into the Forgotten Forest...", "use");
        assertEquals(EclipseDimensions.FORGOTTEN_FOREST, Game.host().player.level().dimension());
        // A second use straight away is refused; after 120 ticks the key works again and takes the
        // player back.
        Game.expect("cooling down", "use");
        Game.expect("You step back into the ordinary world.", "tick 120", "use");
        Game.fresh();
    }

    @Test
    public void dollItemPlacesHerAndPicksHerUpAndATossedDollStandsUp() {
        Game.fresh();
        // Using the doll on block 3 63 3 places her on top of it, centred at 3.5 64.0 3.5.
        Game.run("give solnolix:doll", "useon 3 63 3");
        Game.expect("solnolix:doll at 3.5 64.0 3.5", "entities");
        Game.run("tick 2", "interact doll");
        Game.expect("solnolix:doll", "inv");
        // Pitch -20 looks upward, so the toss throws the doll item; after 40 ticks a doll entity
        // must be listed again.
        Game.run("look 0 -20", "toss", "tick 40");
        Game.expect("solnolix:doll at", "entities");
        Game.clearDolls();
    }

    @Test
    public void relicStonesCarveAndTheFourthInTheForestHints() {
        Game.run("/eclipse forest");
        BlockPos at = Game.host().player.blockPosition();
        String out = "";
        // Places four relic stones two blocks apart, starting two blocks east; each use must print
        // a carving, and the fourth, read in the forest, also holds the hint.
        for (int i = 0; i < 4; i++) {
            int x = at.getX() + 2 + 2 * i;
            Game.run("place " + x + " " + at.getY() + " " + at.getZ() + " solnolix:forgotten_relic");
            out = Game.run("useon " + x + " " + at.getY() + " " + at.getZ());
            assertTrue(out.contains("— carved into the stone —"));
        }
        assertTrue(out.contains("'She was made where the trees refuse to grow."));
        Game.run("/eclipse leave");
    }

    @Test
    public void sewingTableSeatsHerAndTheCeremonyEndsThreeWays() {
        Game.fresh();
        Game.run("place 2 64 2 solnolix:sewing_table");
        Game.expect("— her sewing table —", "useon 2 64 2");
        Game.run("give solnolix:doll");
        Game.expect("She settles into the hollow", "useon 2 64 2");
        // Prepares the ceremony with the notebook, the obsession stage, two writes a day apart and
        // trust 60, then uses the table with her seated.
        Game.run("give solnolix:notebook", "/eclipse stage obsession", "/eclipse write", "time set 50000",
                "/eclipse write", "/eclipse pillar trust set 60", "useon 2 64 2", "tick 100");
        Game.expect("- She stays. The nights are yours again. -", "interact doll", "tick 100");
        Game.run("/eclipse ending clear", "useon 2 64 2", "tick 100");
        // Second run: after the ending is cleared, two uses of the table end with a button, which
        // must be left as an item entity.
        Game.expect("- a button falls, and rolls to your feet. -", "useon 2 64 2", "tick 200");
        Game.expect("minecraft:item", "entities");
        // Third run: attacking the doll gives the bad ending, which /eclipse ending then reports.
        Game.run("/eclipse ending clear", "toss", "give solnolix:doll", "useon 2 64 2", "give solnolix:notebook",
                "useon 2 64 2", "tick 100");
        Game.expect("She will never speak to you again.", "attack doll", "tick 50");
        Game.expect("ending: bad", "/eclipse ending");
        Game.run("/eclipse ending clear", "/eclipse reset", "break 2 64 2");
        Game.fresh();
    }

    @Test
    public void forestChunksAreMadeWithTheirGroundAndRuins() {
        Game.fresh();
        String out = Game.run("/eclipse forest", "tick 1");
        ServerLevel forest = Game.host().player.level();
        BlockPos feet = Game.host().player.blockPosition();
        // The block at y 63 under the player must be one of the three forest ground blocks.
        BlockPos ground = new BlockPos(feet.getX(), 63, feet.getZ());
        assertTrue(forest.getBlockState(ground).is(EclipseBlocks.PALE_GRASS_BLOCK.get())
                || forest.getBlockState(ground).is(EclipseBlocks.FORGOTTEN_DIRT.get())
                || forest.getBlockState(ground).is(EclipseBlocks.ASHEN_SAND.get()));
        // The ruin's position is read from the worldgen line printed on entering; the box 5 blocks
        // around it horizontally and 0 to 6 up must hold at least six plain or mossy forgotten
        // stones.
        Matcher ruin = Pattern.compile("\\[worldgen\\] solnolix:forgotten_ruins at (-?\\d+) (-?\\d+) (-?\\d+)").matcher(out);
        assertTrue(out, ruin.find());
        BlockPos at = new BlockPos(Integer.parseInt(ruin.group(1)), Integer.parseInt(ruin.group(2)), Integer.parseInt(ruin.group(3)));
        int stones = 0;
        for (BlockPos p : BlockPos.betweenClosed(at.offset(-5, 0, -5), at.offset(5, 6, 5))) {
            if (forest.getBlockState(p).is(EclipseBlocks.FORGOTTEN_STONE.get())
                    || forest.getBlockState(p).is(EclipseBlocks.MOSSY_FORGOTTEN_STONE.get())) stones++;
        }
        assertTrue(stones >= 6);
        Game.fresh();
    }
}
