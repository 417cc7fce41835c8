// Stand-in for Minecraft's goal selector: runs goals by priority, a lower number first, one goal per flag.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class GoalSelector {
    private final List<Entry> entries = new ArrayList<>();
    private final Map<Goal.Flag, Entry> lockedFlags = new EnumMap<>(Goal.Flag.class);

    public void addGoal(int priority, Goal goal) {
        entries.add(new Entry(priority, goal));
        entries.sort(Comparator.comparingInt(e -> e.priority));
    }

    public void removeGoal(Goal goal) {
        for (Entry e : List.copyOf(entries)) {
            if (e.goal == goal) {
                if (e.running) {
                    stop(e);
                }
                entries.remove(e);
            }
        }
    }

    public void tick() {
        for (Entry e : entries) {
            if (e.running && !e.goal.canContinueToUse()) {
                stop(e);
            }
        }
        for (Entry e : entries) {
            if (!e.running && canTakeFlags(e) && e.goal.canUse()) {
                for (Goal.Flag flag : e.goal.getFlags()) {
                    Entry holder = lockedFlags.get(flag);
                    if (holder != null) {
                        stop(holder);
                    }
                    lockedFlags.put(flag, e);
                }
                e.running = true;
                e.goal.start();
            }
        }
        for (Entry e : List.copyOf(entries)) {
            if (e.running) {
                e.goal.tick();
            }
        }
    }

    private boolean canTakeFlags(Entry e) {
        for (Goal.Flag flag : e.goal.getFlags()) {
            Entry holder = lockedFlags.get(flag);
            // A lower number always takes a held flag here; Minecraft also requires the running
            // goal to be interruptible and skips disabled flags.
            if (holder != null && holder.priority <= e.priority) {
                return false;
            }
        }
        return true;
    }

    private void stop(Entry e) {
        e.running = false;
        lockedFlags.values().removeIf(holder -> holder == e);
        e.goal.stop();
    }

    private static final class Entry {
        private final int priority;
        private final Goal goal;
        private boolean running;

        private Entry(int priority, Goal goal) {
            this.priority = priority;
            this.goal = goal;
        }
    }
}
