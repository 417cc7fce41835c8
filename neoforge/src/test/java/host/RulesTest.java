/*
 * Checks the relationship rules from outside, through commands and ticks. Stages move one step at
 * a time as pillars rise, and familiarity also waits for three written pages. Time spent near the
 * doll stops adding once the daily budget is used. Breaking a log fells only a natural tree with
 * enough leaves, and the sewing ceremony refuses her love without trust.
 */
package host;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.minecraft.core.BlockPos;

import org.junit.Test;

/** The rules the jobs rest on: the stage ladder, the daily bond budget, felling, the love that needs trust. */
public class RulesTest {

    @Test
    public void theLadderClimbsOneStepAtATimeAndFamiliarityWaitsForThreePages() {
        Game.fresh();
        Game.run("/eclipse stage observation");
        Game.expect("stage observation -> recognition", "/eclipse pillar familiarity set 30");
        Game.expect("stage recognition -> communication", "/eclipse pillar curiosity set 20");
        // Trust 30 alone leaves the stage at communication until three writes on days set to
        // 25000, 49000 and 73000; one more trust point then moves it to familiarity.
        String waiting = Game.run("/eclipse pillar trust set 30", "/eclipse status");
        assertTrue(waiting, waiting.contains("stage: communication"));
        for (int day = 1; day <= 3; day++) Game.run("time set " + (24000L * day + 1000), "/eclipse write");
        Game.expect("stage communication -> familiarity", "/eclipse pillar trust add 1");
    }

    @Test
    public void stayingNearHerPaysOnlySoOftenADay() {
        Game.fresh();
        Game.run("/eclipse doll");
        // Moves the player between x 0.5 and 8.5, 600 ticks at each spot, ten times, then two more
        // times below.
        for (int i = 0; i < 10; i++) Game.run("tp " + (8 * (i % 2) + 0.5) + " 64 0.5", "tick 600");
        String tenth = Game.run("/eclipse status");
        for (int i = 0; i < 2; i++) Game.run("tp " + (8 * (i % 2) + 0.5) + " 64 0.5", "tick 600");
        String twelfth = Game.run("/eclipse status");
        String budget = tenth.substring(tenth.indexOf("budget:"));
        // The budget text after twelve rounds must equal the text after ten, so the budget was
        // spent, and familiarity must have risen above 0.00.
        assertTrue(twelfth, twelfth.contains(budget));
        assertFalse(budget, budget.contains("fam 0.00"));
    }

    /**
     * Builds a five-high log column at x and z 5, then up to the given number of leaves in the 5
     * by 5 square at y 68, skipping the trunk's own spot; 24 fills the square.
     */
    private static void tree(int x, int leaves) {
        for (int y = 64; y <= 68; y++) Game.run("place " + x + " " + y + " 5 solnolix:forgotten_log");
        int placed = 0;
        for (int dx = -2; dx <= 2 && placed < leaves; dx++) for (int dz = -2; dz <= 2 && placed < leaves; dz++) {
            if (dx == 0 && dz == 0) continue;
            Game.run("place " + (x + dx) + " 68 " + (5 + dz) + " solnolix:forgotten_leaves");
            placed++;
        }
    }

    @Test
    public void onlyANaturalLeafyTreeFalls() {
        Game.fresh();
        tree(100, 8);
        Game.run("break 100 64 5", "tick 60");
        // Eight leaves are too few, so after the bottom log breaks, the log at y 66 remains.
        assertFalse(Game.host().player.level().getBlockState(new BlockPos(100, 66, 5)).isAir());
        tree(120, 24);
        // Cobblestone touching the trunk at 121 65 5 keeps even a fully leafy tree standing.
        Game.run("place 121 65 5 minecraft:cobblestone", "break 120 64 5", "tick 60");
        assertFalse(Game.host().player.level().getBlockState(new BlockPos(120, 66, 5)).isAir());
    }

    @Test
    public void herLoveNeedsTrust() {
        Game.fresh();
        // Runs the same ceremony preparation as the sewing-table test, but with trust at only 10.
        Game.run("place 2 64 2 solnolix:sewing_table", "give solnolix:doll", "useon 2 64 2", "give solnolix:notebook",
                "/eclipse stage obsession", "/eclipse write", "time set 25000", "/eclipse write",
                "/eclipse pillar trust set 10", "useon 2 64 2", "tick 100");
        Game.expect("I do not believe you yet", "interact doll", "tick 20");
    }
}
