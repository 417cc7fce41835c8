// Stand-in for Minecraft's server clock manager: each clock's total ticks.
package net.minecraft.world.clock;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;

public class ServerClockManager {
    private static final long DAY = 24000L;

    private final Map<WorldClock, Long> ticks = new HashMap<>();

    public long getTotalTicks(Holder<WorldClock> clock) {
        return ticks.getOrDefault(clock.value(), 0L);
    }

    public void setTotalTicks(Holder<WorldClock> clock, long total) {
        ticks.put(clock.value(), total);
    }

    /** Moves the clock forward to the next time of day the marker names. */
    public void moveToTimeMarker(Holder<WorldClock> clock, ResourceKey<ClockTimeMarker> marker) {
        long now = getTotalTicks(clock);
        long target = now - Math.floorMod(now, DAY) + ClockTimeMarkers.get(marker).ticks();
        if (target < now) target += DAY;
        setTotalTicks(clock, target);
    }

    public void tick(Holder<WorldClock> clock) {
        setTotalTicks(clock, getTotalTicks(clock) + 1);
    }
}
