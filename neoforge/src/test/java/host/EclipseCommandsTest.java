package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solnolix.entity.doll.DollEntity;
import com.solnolix.registry.EclipseBlocks;
import com.solnolix.registry.EclipseItems;
import com.solnolix.world.EclipseDimensions;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.junit.Test;

/** Every /eclipse subcommand, as the player types it, on good input and on a refusal. */
public class EclipseCommandsTest {

    private static long dolls() {
        return Game.host().player.level().getAllEntities().stream().filter(e -> e instanceof DollEntity && !e.isRemoved()).count();
    }

    @Test
    public void statusAndNet() {
        assertTrue(Game.run("/eclipse status").contains("[chat] — She Remembers —"));
        assertTrue(Game.run("/eclipse net").contains("payloads declared (3): solnolix:relationship_sync, solnolix:heard_speech, solnolix:language_sync"));
    }

    @Test
    public void giveNotebook() {
        assertTrue(Game.run("/eclipse givenotebook").contains("An ordinary-looking notebook is now yours."));
        assertTrue(Game.host().player.getInventory().hasAnyMatching(s -> s.is(EclipseItems.NOTEBOOK.get())));
    }

    @Test
    public void dollCalmMonsterAndSkinwalkerRefusals() {
        Game.clearDolls();
        assertTrue(Game.run("/eclipse calm").contains("No doll nearby to calm."));
        assertTrue(Game.run("/eclipse monster").contains("No doll nearby."));
        assertTrue(Game.run("/eclipse skinwalker").contains("No doll nearby."));
        assertTrue(Game.run("/eclipse doll").contains("It is here."));
        assertEquals(1, dolls());
        assertTrue(Game.run("/eclipse monster").contains("The night has been invited."));
        assertTrue(Game.run("/eclipse calm").contains("It goes still."));
        assertTrue(Game.run("/eclipse skinwalker rush").contains("That doll is not a skin-walker right now"));
        assertTrue(Game.run("/eclipse skinwalker budget 5").contains("She may break 5 more blocks tonight"));
        assertTrue(Game.run("/eclipse fate").contains("chance tonight"));
    }

    @Test
    public void presencePlaysItsCue() {
        String out = Game.run("/eclipse presence");
        assertTrue(out.contains("...did you hear that?"));
        assertTrue(out.contains("[sound] minecraft:"));
    }

    @Test
    public void forestAndLeave() {
        assertTrue(Game.run("/eclipse forest").contains("You step through, into the Forgotten Forest..."));
        assertEquals(EclipseDimensions.FORGOTTEN_FOREST, Game.host().player.level().dimension());
        assertTrue(Game.run("/eclipse leave").contains("You return to the ordinary world."));
        assertEquals(Level.OVERWORLD, Game.host().player.level().dimension());
    }

    @Test
    public void seamAndSigns() {
        String seam = Game.run("/eclipse seam");
        assertTrue(seam.contains("laid "));
        BlockPos at = Game.host().player.blockPosition();
        boolean found = false;
        for (BlockPos p : BlockPos.betweenClosed(at.offset(-70, -3, -70), at.offset(70, 3, 70))) {
            if (Game.host().player.level().getBlockState(p).is(EclipseBlocks.SEAM.get())) { found = true; break; }
        }
        assertTrue(found);
        assertTrue(Game.run("/eclipse signs").contains("— the signs —"));
    }

    @Test
    public void sceneIsForcedWithinItsRungs() {
        assertTrue(Game.run("/eclipse scene 1").contains("— forcing a rung 1 scene —"));
        assertTrue(Game.run("/eclipse scene 9").contains("Integer must not be more than 4, found 9"));
    }

    @Test
    public void errandsAndRecall() {
        Game.clearDolls();
        Game.run("time set 1000", "/eclipse doll");
        assertTrue(Game.run("/eclipse errand wood").contains("She is going. Watch her leave"));
        assertTrue(Game.run("/eclipse errand recall").contains("Called back."));
        assertTrue(Game.run("/eclipse errand gold").contains("Unknown errand: gold"));
    }

    @Test
    public void writeMemoriesResetAndEnding() {
        Game.run("/eclipse reset", "/eclipse stage dormant");
        assertTrue(Game.run("/eclipse write").contains("Nothing eligible to write yet"));
        assertTrue(Game.run("/eclipse stage obsession", "/eclipse write").contains("The Entity wrote: "));
        assertTrue(Game.run("/eclipse memories").contains("[chat]"));
        assertTrue(Game.run("/eclipse reset").contains("Relationship reset."));
        assertTrue(Game.run("/eclipse ending").contains("ending: none"));
        assertTrue(Game.run("/eclipse ending clear").contains("The ending is unwritten."));
    }

    @Test
    public void languageShowTeachReset() {
        Game.run("/eclipse language reset");
        assertTrue(Game.run("/eclipse language teach hello little one").contains("She learned: \"hello little one\""));
        assertTrue(Game.run("/eclipse language show").contains("top: hello, little, one"));
        assertTrue(Game.run("/eclipse language reset").contains("Her learned language was wiped back to her base ability."));
    }

    @Test
    public void stageAndPillarByName() {
        assertTrue(Game.run("/eclipse stage trust").contains("stage -> trust"));
        assertTrue(Game.run("/eclipse stage bogus").contains("Unknown stage: bogus"));
        assertTrue(Game.run("/eclipse pillar trust set 50").contains("trust = 50.0"));
        assertTrue(Game.run("/eclipse pillar trust add 5").contains("trust += 5.0 -> 55.0"));
        assertTrue(Game.run("/eclipse pillar bogus add 3").contains("Unknown pillar: bogus"));
    }
}
