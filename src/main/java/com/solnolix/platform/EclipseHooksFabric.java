/*
 * Routes Fabric's server events to the shared EclipseHooks bodies, changing only the shape of
 * arguments and return values. The register method is the single entry point, and each call adds
 * another full set of listeners, so calling it twice would make every hook fire twice. Tick,
 * lifecycle, player, combat, command, reload and entity events each map onto one EclipseHooks
 * method.
 */
package com.solnolix.platform;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.EntitySleepEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.world.InteractionResult;

/**
 * The Fabric wiring for {@link EclipseHooks}. Every Fabric event registered here routes straight to
 * the shared {@code EclipseHooks} body and adds no logic of its own.
 */
public final class EclipseHooksFabric
{
    private EclipseHooksFabric() {}

    public static void register()
    {
        // Runs the server-wide tick first, then one player tick for every player online at that
        // moment, so each player's directors run once per server tick.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            EclipseHooks.serverTick(server);
            for (ServerPlayer player : server.getPlayerList().getPlayers())
                EclipseHooks.playerTick(player);
        });
        ServerTickEvents.END_LEVEL_TICK.register(EclipseHooks::levelTick);
        ServerLifecycleEvents.SERVER_STOPPED.register(EclipseHooks::serverStopped);

        ServerPlayerEvents.JOIN.register(EclipseHooks::playerJoin);
        ServerPlayerEvents.LEAVE.register(EclipseHooks::playerLeave);
        // A respawn replaces the player object, so only the new instance is passed on.
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> EclipseHooks.playerRespawn(newPlayer));
        ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL
                .register((player, from, to) -> EclipseHooks.playerChangedDimension(player));

        // The hook's return already fits Fabric's contract: a problem denies sleep and null lets
        // it proceed.
        EntitySleepEvents.ALLOW_SLEEPING.register(EclipseHooks::playerTrySleep);
        // A false result from the shared body cancels the break; the block entity argument is not
        // used.
        PlayerBlockBreakEvents.BEFORE.register(
                (level, player, pos, state, blockEntity) -> EclipseHooks.blockBreak(level, player, pos, state));

        // True becomes FAIL, which cancels the attack; PASS leaves the attack to later listeners
        // and vanilla.
        AttackEntityCallback.EVENT.register((player, level, hand, target, hit) ->
                EclipseHooks.attackEntity(player, target) ? InteractionResult.FAIL : InteractionResult.PASS);

        UseEntityCallback.EVENT.register((player, level, hand, target, hit) -> {
            EclipseHooks.entityInteract(player, hand, target, player.getItemInHand(hand));
            // Always PASS, so the bonding hook sees the interaction without consuming it.
            return InteractionResult.PASS;
        });

        CommandRegistrationCallback.EVENT.register((dispatcher, registries, environment) ->
                EclipseHooks.registerCommands(dispatcher));
        // The dialogue library reloads with server data packs.
        EclipseHooks.registerReloadListeners((id, listener) ->
                ResourceLoader.get(PackType.SERVER_DATA).registerReloadListener(id, listener));

        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            // Only deaths whose causing entity is a server player count as kills; every other
            // death is ignored.
            if (source.getEntity() instanceof ServerPlayer player) EclipseHooks.playerKilledEntity(player, entity);
        });
        ServerEntityEvents.ENTITY_LOAD.register(EclipseHooks::entityLoad);
        ServerEntityEvents.ENTITY_UNLOAD.register(EclipseHooks::entityUnload);

        // EclipseHooks.blockPlaced and EclipseHooks.itemTossed are not wired on Fabric.
    }
}
