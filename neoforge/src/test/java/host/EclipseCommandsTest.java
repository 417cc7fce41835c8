/*
 * Drives each /eclipse subcommand through the one shared booted game, typing lines as the player
 * would and asserting on the text printed while they run. Game.run and Game.expect capture that
 * text. Tests share one world, so those that depend on state set it up first, by clearing dolls,
 * resetting the relationship or starting a fresh world. Some results are also checked against live
 * game state such as inventory, dimension, entity count or nearby blocks, not only the printed
 * reply.
 */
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

    /**
     * Counts doll entities in the player's current level, excluding any already marked removed, so
     * a doll discarded but still listed does not count.
     */
    private static long dolls() {
        return Game.host().player.level().getAllEntities().stream().filter(e -> e instanceof DollEntity && !e.isRemoved()).count();
    }

    @Test
    public void statusAndNet() {
        // Game.expect passes when the text appears anywhere in the output, so only the status
        // report's heading is pinned here.
        Game.expect("[chat] — She Remembers —", "/eclipse status");
        // The net listing must name these three payload ids, in this order, with the count 3 in
        // parentheses.
        Game.expect("payloads declared (3): solnolix:relationship_sync, solnolix:heard_speech, solnolix:language_sync", "/eclipse net");
    }

    @Test
    public void giveNotebook() {
        Game.expect("An ordinary-looking notebook is now yours.", "/eclipse givenotebook");
        // Checks the inventory itself, so the notebook really arrived and not just the message.
        assertTrue(Game.host().player.getInventory().hasAnyMatching(s -> s.is(EclipseItems.NOTEBOOK.get())));
    }

    @Test
    public void dollCalmMonsterAndSkinwalkerRefusals() {
        // Each refusal needs no doll in reach; clearDolls discards every doll and ticks once.
        Game.clearDolls();
        Game.expect("No doll nearby to calm.", "/eclipse calm");
        Game.expect("No doll nearby.", "/eclipse monster");
        Game.expect("No doll nearby.", "/eclipse skinwalker");
        Game.expect("It is here.", "/eclipse doll");
        // Exactly one doll afterwards shows the refusals above spawned none and /eclipse doll
        // spawned one.
        assertEquals(1, dolls());
        Game.expect("The night has been invited.", "/eclipse monster");
        Game.expect("It goes still.", "/eclipse calm");
        // Rush is refused because the doll is not a skin-walker now, yet budget 5 still sets
        // tonight's block allowance.
        Game.expect("That doll is not a skin-walker right now", "/eclipse skinwalker rush");
        Game.expect("She may break 5 more blocks tonight", "/eclipse skinwalker budget 5");
        // Only a fragment is matched, since the rest of the fate line carries a chance value.
        Game.expect("chance tonight", "/eclipse fate");
    }

    @Test
    public void presencePlaysItsCue() {
        String out = Game.run("/eclipse presence");
        assertTrue(out.contains("...did you hear that?"));
        // Only the minecraft: namespace prefix of the played sound is checked, not a particular
        // sound.
        assertTrue(out.contains("[sound] minecraft:"));
    }

    @Test
    public void forestAndLeave() {
        Game.expect("You step through, into the Forgotten Forest...", "/eclipse forest");
        // The dimension key is checked so the move really happened, not only the message.
        assertEquals(EclipseDimensions.FORGOTTEN_FOREST, Game.host().player.level().dimension());
        Game.expect("You return to the ordinary world.", "/eclipse leave");
        assertEquals(Level.OVERWORLD, Game.host().player.level().dimension());
    }

    @Test
    public void seamAndSigns() {
        String seam = Game.run("/eclipse seam");
        assertTrue(seam.contains("laid "));
        BlockPos at = Game.host().player.blockPosition();
        boolean found = false;
        // Scans a box of 141 by 7 by 141 blocks (70 each way horizontally, 3 up and down) around
        // the player for a seam block, stopping at the first hit.
        for (BlockPos p : BlockPos.betweenClosed(at.offset(-70, -3, -70), at.offset(70, 3, 70))) {
            if (Game.host().player.level().getBlockState(p).is(EclipseBlocks.SEAM.get())) { found = true; break; }
        }
        assertTrue(found);
        Game.expect("— the signs —", "/eclipse signs");
    }

    @Test
    public void sceneIsForcedWithinItsRungs() {
        Game.expect("— forcing a rung 1 scene —", "/eclipse scene 1");
        // The argument parser rejects 9 against the upper bound of 4 before the command runs.
        Game.expect("Integer must not be more than 4, found 9", "/eclipse scene 9");
    }

    @Test
    public void errandsAndRecall() {
        // A fresh world with time set to 1000 gives the errand a known start.
        Game.fresh();
        Game.run("time set 1000", "/eclipse doll");
        Game.expect("She is going. Watch her leave", "/eclipse errand wood");
        Game.expect("Called back.", "/eclipse errand recall");
        Game.expect("Unknown errand: gold", "/eclipse errand gold");
    }

    @Test
    public void writeMemoriesResetAndEnding() {
        // Reset plus the dormant stage leave nothing eligible to write; the obsession stage then
        // lets a write succeed.
        Game.run("/eclipse reset", "/eclipse stage dormant");
        Game.expect("Nothing eligible to write yet", "/eclipse write");
        Game.expect("The Entity wrote: ", "/eclipse stage obsession", "/eclipse write");
        BlockPos stone = Game.host().player.blockPosition().offset(3, 0, 0);
        String at = stone.getX() + " " + stone.getY() + " " + stone.getZ();
        // Places a relic stone three blocks east, uses it and breaks it; the memories listing must
        // then show read_the_stones as important.
        Game.run("place " + at + " solnolix:forgotten_relic", "useon " + at, "break " + at);
        Game.expect("[chat]   read_the_stones        important  day ", "/eclipse memories");
        Game.expect("Relationship reset.", "/eclipse reset");
        Game.expect("ending: none", "/eclipse ending");
        Game.expect("The ending is unwritten.", "/eclipse ending clear");
    }

    @Test
    public void languageShowTeachReset() {
        Game.run("/eclipse language reset");
        assertTrue(Game.run("/eclipse language teach hello little one").contains("She learned: \"hello little one\""));
        // The taught phrase's three words come back in the order hello, little, one.
        Game.expect("top: hello, little, one", "/eclipse language show");
        Game.expect("Her learned language was wiped back to her base ability.", "/eclipse language reset");
    }

    @Test
    public void stageAndPillarByName() {
        Game.expect("stage -> trust", "/eclipse stage trust");
        Game.expect("Unknown stage: bogus", "/eclipse stage bogus");
        Game.expect("trust = 50.0", "/eclipse pillar trust set 50");
        // Set then add: 50 + 5 gives 55.0.
        Game.expect("trust += 5.0 -> 55.0", "/eclipse pillar trust add 5");
        Game.expect("Unknown pillar: bogus", "/eclipse pillar bogus add 3");
    }
}
