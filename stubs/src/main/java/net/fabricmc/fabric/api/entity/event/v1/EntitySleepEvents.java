// Stand-in for Fabric API's sleep events: the first listener naming a problem refuses the sleep.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

public final class EntitySleepEvents {
    public static final Event<AllowSleeping> ALLOW_SLEEPING = EventFactory.createArrayBacked(AllowSleeping.class,
            listeners -> (player, sleepingPos) -> {
                for (AllowSleeping listener : listeners) {
                    Player.BedSleepingProblem problem = listener.allowSleep(player, sleepingPos);
                    if (problem != null) return problem;
                }
                return null;
            });

    private EntitySleepEvents() {
    }

    @FunctionalInterface
    public interface AllowSleeping {
        /** Null lets the player sleep. */
        Player.BedSleepingProblem allowSleep(Player player, BlockPos sleepingPos);
    }
}
