/*
 * Forwards NeoForge game-bus events to EclipseHooks, one handler per event, each passing the
 * event's parts rather than the event itself. SolnoLix registers an instance on the game bus right
 * after EclipseHooks.bootstrap, and the handlers are instance methods, so they are found only
 * through that instance registration. Many handlers forward only when the entity is a ServerPlayer
 * or the level a ServerLevel. Three skip events already canceled, and three read a hook's result
 * to cancel the event or set a sleep problem.
 */
package com.solnolix.platform;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * NeoForge wiring for {@link EclipseHooks}: subscribes game-bus events and forwards each one to
 * a neutral EclipseHooks entry. Holds no behaviour of its own. Lives in {@code platform} so the
 * concrete NeoForge types never leak past the wiring entry.
 */
public final class EclipseHooksNeoForge {

    /**
     * Player ticks are not filtered by side at the event, so the instanceof check keeps any
     * non-server player away from the hook.
     */
    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            EclipseHooks.playerTick(player);
        }
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        EclipseHooks.serverTick(event.getServer());
    }

    @SubscribeEvent
    public void onLevelTick(LevelTickEvent.Post event) {
        if (event.getLevel() instanceof ServerLevel level) {
            EclipseHooks.levelTick(level);
        }
    }

    @SubscribeEvent
    public void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            EclipseHooks.playerJoin(player);
        }
    }

    @SubscribeEvent
    public void onPlayerLeave(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            EclipseHooks.playerLeave(player);
        }
    }

    @SubscribeEvent
    public void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            EclipseHooks.playerRespawn(player);
        }
    }

    @SubscribeEvent
    public void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            EclipseHooks.playerChangedDimension(player);
        }
    }

    /**
     * A null result leaves the event's existing verdict in place; a non-null one replaces it and
     * stops the player sleeping.
     */
    @SubscribeEvent
    public void onCanSleep(CanPlayerSleepEvent event) {
        Player.BedSleepingProblem problem = EclipseHooks.playerTrySleep(event.getEntity(), event.getPos());
        if (problem != null) {
            event.setProblem(problem);
        }
    }

    /**
     * Breaks canceled by earlier listeners never reach the hook. Its result is a permit, so false
     * cancels the break, and a break in a level accessor that is not a real Level is never
     * forwarded.
     */
    @SubscribeEvent
    public void onBlockBreak(BreakBlockEvent event) {
        if (event.isCanceled()) {
            return;
        }
        // The event exposes the level as an interface type; only real levels are forwarded.
        if (event.getLevel() instanceof Level level) {
            if (!EclipseHooks.blockBreak(level, event.getPlayer(), event.getPos(), event.getState())) {
                event.setCanceled(true);
            }
        }
    }

    /**
     * Only placements by a server player are reported, with the newly placed state; the hook
     * cannot veto them.
     */
    @SubscribeEvent
    public void onBlockPlaced(BlockEvent.EntityPlaceEvent event) {
        if (event.isCanceled()) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            EclipseHooks.blockPlaced(player, event.getPos(), event.getPlacedBlock());
        }
    }

    /**
     * A kill is credited only when the damage source's entity is a server player, so deaths with
     * no attacker or a non-player attacker are dropped.
     */
    @SubscribeEvent
    public void onLivingDeath(LivingDeathEvent event) {
        if (event.isCanceled()) {
            return;
        }
        if (event.getSource().getEntity() instanceof ServerPlayer player && event.getEntity() != null) {
            EclipseHooks.playerKilledEntity(player, event.getEntity());
        }
    }

    /**
     * The opposite polarity to blockBreak: a true result here cancels the attack.
     */
    @SubscribeEvent
    public void onAttackEntity(AttackEntityEvent event) {
        if (EclipseHooks.attackEntity(event.getEntity(), event.getTarget())) {
            event.setCanceled(true);
        }
    }

    /**
     * The hook's result is not read, so it cannot cancel the interaction through this path.
     */
    @SubscribeEvent
    public void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        EclipseHooks.entityInteract(event.getEntity(), event.getHand(), event.getTarget(), event.getItemStack());
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        EclipseHooks.registerCommands(event.getDispatcher());
    }

    /**
     * The event's addListener is handed over as a callback, keeping the event type out of the
     * hooks.
     */
    @SubscribeEvent
    public void onAddReloadListeners(AddServerReloadListenersEvent event) {
        EclipseHooks.registerReloadListeners(event::addListener);
    }

    @SubscribeEvent
    public void onServerStopped(ServerStoppedEvent event) {
        EclipseHooks.serverStopped(event.getServer());
    }

    /**
     * Only server-level joins are forwarded, as with leaves below, so client-side entity loading
     * never reaches the hooks.
     */
    @SubscribeEvent
    public void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel level) {
            EclipseHooks.entityLoad(event.getEntity(), level);
        }
    }

    @SubscribeEvent
    public void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel level) {
            EclipseHooks.entityUnload(event.getEntity(), level);
        }
    }

    /**
     * Forwarded with no side check or cancellation: the hook gets the tossed item entity and the
     * player.
     */
    @SubscribeEvent
    public void onToss(ItemTossEvent event) {
        EclipseHooks.itemTossed(event.getEntity(), event.getPlayer());
    }
}
