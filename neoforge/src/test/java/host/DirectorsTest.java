/*
 * Plays the doll and the world directors over many ticks in one shared game, and checks what they
 * leave in the world or print. Most tests open and close with Game.fresh so that state from one
 * test does not reach the next. The tests steer with console lines, moving the clock and the
 * player, then read blocks, entities, inventories and output directly.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.solnolix.entity.doll.DollEntity;
import com.solnolix.registry.EclipseBlocks;
import com.solnolix.registry.EclipseEntities;
import com.solnolix.world.SilentGroveDirector;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

import org.junit.Test;

/** The doll and the directors the hooks tick (jobs 34 to 50), watched over enough ticks. */
public class DirectorsTest {

    /**
     * Searches a box grown by 300 around the player and skips apparitions, so a nearer vision
     * cannot stand in for her; returns null when no real doll is in range.
     */
    private static DollEntity doll() {
        return Game.host().player.level().getEntitiesOfClass(DollEntity.class,
                Game.host().player.getBoundingBox().inflate(300), d -> !d.isApparition()).stream().findFirst().orElse(null);
    }

    @Test
    public void dollFollowsHerOwnerKeepsHerStateAndTurnsAtNight() {
        Game.fresh();
        Game.run("/eclipse doll", "tp 20.5 64 0.5", "look 90 0", "tick 200");
        // 200 ticks after the player moved, she is within 5 blocks of him.
        assertTrue(doll().distanceTo(Game.host().player) < 5);
        doll().setAgitation(77);
        // The restart reloads her from the save, so the agitation of 77 and her owner must both
        // come back.
        Game.restart();
        DollEntity her = doll();
        assertEquals(77, her.getAgitation());
        assertEquals(Game.host().player.getUUID(), her.getOwnerId());
        Game.run("/eclipse monster", "look 270 0");
        // Up to 40 rounds of 10 ticks for her to reach tier 3 once the monster is summoned.
        for (int i = 0; i < 40 && her.getDistortionTier() < 3; i++) Game.run("tick 10");
        assertEquals(3, her.getDistortionTier());
        Game.fresh();
    }

    @Test
    public void sheRefusesAStranger() {
        Game.fresh();
        Game.run("/eclipse doll", "tick 5");
        // Interacting as another player gets the refusal; logging back in as Player makes the
        // owner present again.
        Game.expect("She is not yours.", "relog Stranger", "interact doll");
        Game.run("relog Player");
        Game.fresh();
    }

    @Test
    public void errandRoundTripBringsGoodsHome() {
        Game.fresh();
        Game.expect("She is going.", "/eclipse doll", "tick 5", "/eclipse errand wood");
        Game.run("tick 400");
        // 400 ticks in she is away on the errand, so doll() finds nothing.
        assertEquals(null, doll());
        Game.run("tick 3000");
        assertNotNull(doll());
        // After 3000 more ticks she is back, and the player holds a stack of at least 8 oak logs.
        assertTrue(Game.host().player.getInventory().hasAnyMatching(s -> s.is(Items.OAK_LOG) && s.getCount() >= 8));
        Game.fresh();
    }

    @Test
    public void sheManifestsWithANotebookAndLaysTheSeamOnTheFirstDay() {
        // Once a day is played she comes at one check in six, a check each 100 ticks: 110 checks leave her no way out.
        String out = Game.launch(false, "tick 3000", "tp 40.5 64 0.5", "tick 3000", "tp 80.5 64 0.5", "tick 3000",
                "/eclipse signs", "tick 26000", "entities");
        // Either message counts as the seam being laid.
        assertTrue(out, out.contains("[mind] [seam] laid") || out.contains("seam: placed at"));
        assertTrue(out, out.contains("Something small is lying at its feet. A notebook."));
        assertTrue(out, out.contains("solnolix:doll at"));
    }

    @Test
    public void sheComesBackWhenLost() {
        Game.fresh();
        Game.run("/eclipse doll", "tick 2");
        // Every doll is removed; within 2600 ticks she must be back.
        Game.clearDolls();
        Game.run("tick 2600");
        assertNotNull(doll());
        Game.fresh();
    }

    @Test
    public void anApparitionNearerThanHerDoesNotTakeHerPlace() {
        Game.fresh();
        Game.run("/eclipse doll", "tick 2", "tp 40.5 64 0.5", "look 90 0");
        ServerLevel level = Game.host().player.level();
        // A vision doll is made an apparition, owned by the player and placed 15 blocks along x
        // from him.
        DollEntity vision = EclipseEntities.DOLL.get().create(level, EntitySpawnReason.EVENT);
        vision.snapTo(55.5, 64, 0.5, 0.0F, 0.0F);
        vision.setApparition(true);
        vision.setOwner(Game.host().player);
        level.addFreshEntity(vision);
        Game.run("tick 41");
        // 41 ticks later the real doll still exists; doll() skips the vision, so only she can
        // satisfy this.
        assertNotNull(doll());
        Game.fresh();
    }

    @Test
    public void sleepIsDeniedNearTheMonsterAndSleepingBesideHerBonds() {
        Game.fresh();
        Game.run("/eclipse doll", "time set 13000");
        // At night, sleeping next to her logs a slept bond.
        Game.expect("[relationship] Player: bond 'slept'", "sleep 0 64 0", "tick 120");
        Game.run("/eclipse monster", "look 180 0");
        for (int i = 0; i < 40 && doll().getDistortionTier() < 3; i++) Game.run("tick 10");
        // With her at tier 3 nearby, sleep is refused as not_safe.
        Game.expect("You can't sleep: not_safe", "sleep 0 64 0");
        Game.fresh();
    }

    @Test
    public void observationNotesTheReturnAndPresenceCuesSound() {
        Game.fresh();
        // A relog counts as a return.
        Game.expect("[relationship] Player returned.", "relog");
        Game.run("/eclipse stage recognition");
        // At the recognition stage, 800 ticks bring a curious presence cue.
        Game.expect("presence cue (curious)", "tick 800");
    }

    @Test
    public void glimpsesComeAtNightOnceTheStoryIsReady() {
        Game.fresh();
        Game.run("/eclipse doll", "/eclipse stage trust");
        // Each try is a whole night of its own: a monster night (a doll at tier 3 near) vetoes glimpses only till morning.
        boolean seen = false;
        for (int night = 1; night <= 24 && !seen; night++) {
            // Each try sets the clock 11500 into day n and runs 12500 ticks, to the start of the
            // next day. Night 1, for example, runs from 35500 to 48000.
            seen = Game.run("time set " + (24000L * night + 11500), "tick 12500").contains("[sound] solnolix:doll.sting");
        }
        assertTrue(seen);
        Game.fresh();
    }

    @Test
    public void dreadSceneLaysBodiesAndStainsBehindThePlayer() {
        Game.fresh();
        // The player waits at one spot and then moves 50 blocks along x. The animals are summoned
        // near the first spot, inside the box searched below.
        Game.run("tp 3000.5 64 400.5", "tick 2600", "tp 3050.5 64 400.5", "/eclipse doll",
                "summon minecraft:cow 3006 64 406", "summon minecraft:sheep 3008 64 396");
        Game.expect("placed at", "/eclipse signs", "entities", "/eclipse scene 3");
        int stains = 0;
        // Counts bloodstain blocks in the 41 by 9 by 41 box around the first spot; betweenClosed
        // includes both corners.
        for (BlockPos p : BlockPos.betweenClosed(new BlockPos(2980, 60, 380), new BlockPos(3020, 68, 420))) {
            if (Game.host().player.level().getBlockState(p).is(EclipseBlocks.BLOODSTAIN.get())) stains++;
        }
        assertTrue(stains > 0);
        Game.fresh();
    }

    @Test
    public void treeFallsWhenOneLogIsCut() {
        Game.fresh();
        Game.run("tp 1000.5 64 0.5");
        // A five-log trunk; the loop below tops it with 24 leaves, as in the Fabric tree.
        for (int y = 64; y <= 68; y++) Game.run("place 1005 " + y + " 5 solnolix:forgotten_log");
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
            if (dx != 0 || dz != 0) Game.run("place " + (1005 + dx) + " 68 " + (5 + dz) + " solnolix:forgotten_leaves");
        }
        Game.expect("[sound] minecraft:block.wood.fall", "break 1005 64 5", "tick 60");
        int standing = 0;
        // Only the four logs above the cut one are counted; fewer than four still standing shows
        // the tree fell.
        for (int y = 65; y <= 68; y++) {
            if (Game.host().player.level().getBlockState(new BlockPos(1005, y, 5)).is(EclipseBlocks.FORGOTTEN_LOG.get())) standing++;
        }
        assertTrue(standing < 4);
    }

    @Test
    public void flashlightLightsWhereItPoints() {
        Game.fresh();
        Game.run("give solnolix:flashlight", "tick 2");
        // Holding the flashlight puts a level-15 light block at 0 65 6, where it points.
        Game.expect("minecraft:light[level=15]", "block 0 65 6");
        Game.run("toss", "tick 2");
        // Once the flashlight is tossed, the light block is gone.
        Game.expect("minecraft:air", "block 0 65 6");
        Game.fresh();
    }

    @Test
    public void sheTidiesTheChestsWhileHerOwnerIsAway() {
        Game.fresh();
        ServerLevel level = Game.host().player.level();
        Game.run("tp 1500.5 64 0.5", "/eclipse doll", "place 1502 64 4 minecraft:chest", "put 1502 64 4 minecraft:cobblestone 5",
                "put 1502 64 4 minecraft:torch 2", "put 1502 64 4 minecraft:cobblestone 7");
        // Cobblestone stacks of 5 and 7 with a torch stack between them. A tidy merges the
        // cobblestone into 12 in one of the first two slots.
        ChestBlockEntity chest = (ChestBlockEntity) level.getBlockEntity(new BlockPos(1502, 64, 4));
        // Her tidying is once a day: this is a day of its own. A chest open on his screen is in use: she leaves it.
        // He is 120 blocks away, beyond the near search for her, so her steps fall between the wide searches.
        String open = Game.run("useon 1502 64 4", "time set 24001000", "tp 1620.5 64 0.5", "tick 6000");
        assertFalse(open, open.contains("[tidy] she finished"));
        // Once escape closes the chest, the next 6000 ticks leave her room to tidy it.
        Game.expect("[tidy] she finished", "key escape down", "key escape up", "tick 6000");
        assertTrue(chest.getItem(0).getCount() == 12 || chest.getItem(1).getCount() == 12);
        Game.fresh();
    }

    @Test
    public void sheWitnessesWhatIsBuiltAndBroken() {
        Game.fresh();
        Game.run("tp 2000.5 64 0.5", "/eclipse doll");
        // A cobblestone wall 6 wide and 5 high, 30 blocks in all, built in front of her.
        for (int x = 0; x < 6; x++) for (int y = 64; y < 69; y++) Game.run("place " + (2006 + x) + " " + y + " 6 minecraft:cobblestone");
        Game.expect("[witness] she watched Player build", "tick 1400");
        Game.fresh();
    }

    @Test
    public void sheWantsSomethingAndJudgesIt() {
        Game.fresh();
        Game.run("/eclipse doll", "/eclipse stage trust");
        String out = "";
        // Each try jumps to 1000 ticks into day i + 3 and runs 600 ticks, for up to 30 days, until
        // a want is printed. For i = 0 the clock is set to 73000.
        for (int i = 0; i < 30 && !out.contains("[wants] she wants"); i++) out = Game.run("time set " + (24000L * (i + 3) + 1000), "tick 600");
        assertTrue(out, out.contains("[wants] she wants DONT_GO_DEEP"));
        // Going down to y -5 breaks the DONT_GO_DEEP want.
        Game.expect("[wants] Player BROKE his word", "tp 0.5 -5 0.5", "tick 20");
        Game.fresh();
    }

    @Test
    public void theSilentGroveSurfacesOnceFourStonesAreRead() {
        Game.fresh();
        Game.run("/eclipse forest");
        BlockPos at = Game.host().player.blockPosition();
        for (int i = 0; i < 4; i++) {
            // Four relics two blocks apart along x, starting 2 blocks from the player; each one is
            // placed and then used.
            int x = at.getX() + 2 + 2 * i;
            Game.run("place " + x + " " + at.getY() + " " + at.getZ() + " solnolix:forgotten_relic",
                    "useon " + x + " " + at.getY() + " " + at.getZ());
        }
        // The grove's position comes from the director, and the player is sent there to see it
        // surface.
        BlockPos grove = SilentGroveDirector.grovePos(Game.host().server);
        Game.expect("[grove] the Silent Grove surfaced", "tp " + grove.getX() + " 64 " + grove.getZ(), "tick 80");
        Game.fresh();
    }
}
