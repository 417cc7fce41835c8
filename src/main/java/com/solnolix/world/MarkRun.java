package com.solnolix.world;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;

/** Shared walking geometry for runs of flat marks. */
public final class MarkRun {
    private MarkRun() {}

    /** Lays one mark and reports whether it took. */
    @FunctionalInterface
    public interface Placer {
        boolean place(ServerLevel level, BlockPos pos, Direction run, int step);
    }

    /**
     * Walks a run of marks from {@code start} along {@code run}: one random gap
     * (two for runs of seven or more), a one-block sideways drift that starts at a
     * random step and settles back two to four steps later, and footing that
     * follows the ground height of the previous step found.
     *
     * @return the positions where a mark was actually placed
     */
    public static List<BlockPos> lay(ServerLevel level, BlockPos start, Direction run, int steps,
            RandomSource random, Placer placer) {
        List<BlockPos> laid = new ArrayList<>(steps);
        Direction side = run.getClockWise();

        // The gap lands between step 1 and step steps-2, so the first mark is never a gap; max(1,
        // ...) keeps nextInt's bound positive for short runs.
        int break1 = 1 + random.nextInt(Math.max(1, steps - 2));
        // The second gap can land on the first one, leaving only one gap; -1 means no second gap.
        int break2 = steps >= 7 ? 1 + random.nextInt(Math.max(1, steps - 2)) : -1;

        // The drift starts at step 2 or later; if wanderStart is at or past the run's end, the run
        // never drifts.
        int wanderStart = 2 + random.nextInt(Math.max(1, steps - 3));
        int wanderEnd = wanderStart + 2 + random.nextInt(3);
        int offset = 0;

        int lastY = start.getY();
        for (int i = 0; i < steps; i++) {
            if (i == wanderStart) {
                offset += random.nextBoolean() ? 1 : -1;
            }
            if (i == wanderEnd) {
                offset = 0;
            }

            BlockPos column = start.relative(run, i).relative(side, offset);
            BlockPos pos = groundNear(level, column.getX(), lastY, column.getZ());
            // A column with no footing is skipped and does not update lastY, so the next step
            // searches from the last height found.
            if (pos == null) continue;
            lastY = pos.getY();

            // A gap still updates lastY, so footing keeps following the ground across the gap.
            if (i == break1 || i == break2) continue;
            if (placer.place(level, pos, run, i)) {
                laid.add(pos);
            }
        }
        return laid;
    }

    /**
     * A footing near the given height: one block up first, then level, then up to
     * two blocks down; null if none of them can hold a mark.
     */
    public static BlockPos groundNear(ServerLevel level, int x, int referenceY, int z) {
        // Up is tried before level and down, so a rising slope is followed first.
        for (int dy = 1; dy >= -2; dy--) {
            BlockPos pos = new BlockPos(x, referenceY + dy, z);
            if (FlatMarkBlock.canOccupy(level, pos)) return pos;
        }
        return null;
    }
}
