// Stand-in for Fabric API's block break events: the first listener answering false cancels the break.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Only the before event exists; Fabric API also fires after and canceled events.
 */
public final class PlayerBlockBreakEvents {
    public static final Event<Before> BEFORE = EventFactory.createArrayBacked(Before.class,
            listeners -> (level, player, pos, state, blockEntity) -> {
                for (Before listener : listeners) {
                    if (!listener.beforeBlockBreak(level, player, pos, state, blockEntity)) return false;
                }
                return true;
            });

    private PlayerBlockBreakEvents() {
    }

    @FunctionalInterface
    public interface Before {
        /** False cancels the break. */
        boolean beforeBlockBreak(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity);
    }
}
