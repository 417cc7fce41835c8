package com.solnolix.platform;

import com.mojang.brigadier.CommandDispatcher;
import com.solnolix.command.EclipseCommands;
import com.solnolix.core.event.EclipseEvents;
import com.solnolix.dialogue.DialogueLibrary;
import com.solnolix.entity.doll.DollDirector;
import com.solnolix.entity.doll.DollErrand;
import com.solnolix.entity.doll.DollReturnDirector;
import com.solnolix.entity.doll.DollSleepGuard;
import com.solnolix.entity.doll.DollThrowHandler;
import com.solnolix.net.LanguageSyncHandler;
import com.solnolix.net.RelationshipSyncHandler;
import com.solnolix.relationship.BondingDirector;
import com.solnolix.world.ConfrontationDirector;
import com.solnolix.world.DollTidyDirector;
import com.solnolix.world.DreadDirector;
import com.solnolix.world.FlashlightHandler;
import com.solnolix.world.GlimpseDirector;
import com.solnolix.world.ObservationHandler;
import com.solnolix.world.PresenceDirector;
import com.solnolix.world.SeamDirector;
import com.solnolix.world.SilentGroveDirector;
import com.solnolix.world.TreeFellHandler;
import com.solnolix.world.WantsDirector;
import com.solnolix.world.WitnessDirector;

import java.util.function.BiConsumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The loader-agnostic event bodies. Loader entry points wire these to their event buses and never
 * add logic of their own: every rule in the game is written here, once, so the loaders do not
 * disagree about it.
 */
public final class EclipseHooks
{
    private EclipseHooks() {}

    /**
     * One instance per director for the whole process, shared by every level and player;
     * per-player state lives inside each director and is dropped by the logout calls below.
     */
    private static final DollErrand.Director ERRANDS = new DollErrand.Director();
    private static final SilentGroveDirector GROVE = new SilentGroveDirector();
    private static final ConfrontationDirector CEREMONY = new ConfrontationDirector();
    private static final ObservationHandler OBSERVATION = new ObservationHandler();
    private static final BondingDirector BONDING = new BondingDirector();
    private static final PresenceDirector PRESENCE = new PresenceDirector();
    private static final DollDirector DOLLS = new DollDirector();
    private static final DollReturnDirector RETURNS = new DollReturnDirector();
    private static final DollThrowHandler THROWS = new DollThrowHandler();
    private static final DollSleepGuard SLEEP = new DollSleepGuard();
    private static final SeamDirector SEAM = new SeamDirector();
    private static final DreadDirector DREAD = new DreadDirector();
    private static final GlimpseDirector GLIMPSE = new GlimpseDirector();
    private static final TreeFellHandler TREES = new TreeFellHandler();
    private static final DollTidyDirector TIDY = new DollTidyDirector();
    private static final FlashlightHandler FLASHLIGHT = new FlashlightHandler();
    private static final WitnessDirector WITNESS = new WitnessDirector();
    /**
     * WantsDirector is a shared singleton rather than owned here, so its state outlives this
     * class's other directors if anything else holds it.
     */
    private static final WantsDirector WANTS = WantsDirector.INSTANCE;
    private static final EclipseCommands COMMANDS = new EclipseCommands();

    // ================================================================ lifecycle

    private static boolean subscribed;

    /**
     * Subscribes the sync handlers to stage and language changes. Safe to call more than once; only
     * the first call subscribes.
     */
    public static void bootstrap()
    {
        // Evaluating a static field forces every director above to be constructed before anything
        // subscribes; DREAD is never null after class init, so this throw cannot fire.
        if (DREAD == null) throw new AssertionError("unreachable");
        // The flag is a plain static with no synchronization, so the once-only guarantee holds
        // only when bootstrap is called from a single thread.
        if (subscribed) return;
        subscribed = true;
        // Subscriptions run only here, so stage and language changes reach the sync handlers only
        // after bootstrap has been called once.
        EclipseEvents.onStageChanged(RelationshipSyncHandler::onStageChanged);
        EclipseEvents.onLanguageChanged(LanguageSyncHandler::onLanguageChanged);
    }

    public static void serverTick(MinecraftServer server)
    {
        // The ceremony ticks before trees each server tick; on Fabric both run before any player
        // tick of that same tick.
        CEREMONY.tick(server);
        TREES.onServerTick(server);
    }

    public static void levelTick(ServerLevel level)
    {
        // Throw handling runs before corpse pinning within each level's tick.
        THROWS.onLevelTick(level);
        DREAD.pinCorpses(level);
    }

    public static void playerTick(ServerPlayer player)
    {
        // Every system ticks once per player per server tick, in this fixed order; a system that
        // reads what an earlier one wrote in the same tick depends on this order.
        ERRANDS.tick(player);
        GROVE.tick(player);
        OBSERVATION.onPlayerTick(player);
        BONDING.onPlayerTick(player);
        PRESENCE.onPlayerTick(player);
        DOLLS.onPlayerTick(player);
        RETURNS.onPlayerTick(player);
        SEAM.onPlayerTick(player);
        DREAD.onPlayerTick(player);
        GLIMPSE.onPlayerTick(player);
        TIDY.onPlayerTick(player);
        FLASHLIGHT.onPlayerTick(player);
        WITNESS.onPlayerTick(player);
        WANTS.onPlayerTick(player);
        // Relationship sync runs last, so it sees whatever every director above changed during
        // this tick.
        RelationshipSyncHandler.onPlayerTick(player);
    }

    public static void playerJoin(ServerPlayer player)
    {
        // Observation is told of the login before the language and relationship sync handlers send
        // anything to the client.
        OBSERVATION.onPlayerLoggedIn(player);
        LanguageSyncHandler.onLogin(player);
        RelationshipSyncHandler.onLogin(player);
    }

    public static void playerLeave(ServerPlayer player)
    {
        // Each director that keeps per-player state is told here; a director added to playerTick
        // with such state needs a matching logout call or its entries stay after the player
        // leaves.
        OBSERVATION.onLogout(player);
        BONDING.onLogout(player);
        PRESENCE.onLogout(player);
        DOLLS.onLogout(player);
        RETURNS.onLogout(player);
        SEAM.onLogout(player);
        DREAD.onLogout(player);
        TIDY.onLogout(player);
        FLASHLIGHT.onLogout(player);
        WITNESS.onLogout(player);
        WANTS.onLogout(player);
    }

    public static void playerRespawn(ServerPlayer player)
    {
        // Only the flashlight reacts to respawn and dimension change; the other directors keep
        // their state across both.
        FLASHLIGHT.onRespawn(player);
    }

    public static void playerChangedDimension(ServerPlayer player)
    {
        FLASHLIGHT.onChangeDimension(player);
    }

    /**
     * The one sleep decision both loaders use; the loader wrappers only translate the veto.
     *
     * @return the reason to deny sleep, or {@code null} to let the game proceed.
     */
    public static Player.BedSleepingProblem playerTrySleep(Player player, BlockPos bed)
    {
        // A non-null return denies sleep with that reason; null lets the game go on.
        return SLEEP.onSleep(player, bed);
    }

    /**
     * Notes the block change, lets the witnesses see it, and asks the tree handler whether the break
     * may go ahead.
     *
     * @return {@code false} to cancel the break.
     */
    public static boolean blockBreak(Level level, Player player, BlockPos pos, BlockState state)
    {
        // The change is noted and the witnesses told before the tree handler decides, so both
        // happen even when the break is then cancelled.
        OBSERVATION.noteBlockChanged(player);
        // Witnesses only hear of breaks by a server-side player.
        if (player instanceof ServerPlayer sp) WITNESS.onBlockBreak(sp, pos, state);
        // Only the tree handler can veto the break; its result is returned as is.
        return TREES.onBlockBreak(level, player, pos, state);
    }

    /** @return {@code true} to cancel the attack. */
    public static boolean attackEntity(Player attacker, Entity target)
    {
        return DREAD.onAttack(attacker, target);
    }

    public static void entityInteract(Player player, InteractionHand hand, Entity target, ItemStack held)
    {
        // Interaction never vetoes anything from here; the Fabric wiring always passes.
        BONDING.onEntityInteract(player, hand, target, held);
    }

    public static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher)
    {
        COMMANDS.onRegisterCommands(dispatcher);
    }

    /** Hands the dialogue library to the loader as a reload listener. */
    public static void registerReloadListeners(BiConsumer<Identifier, PreparableReloadListener> sink)
    {
        // The library is handed over under its own reload id, once per call of this method.
        sink.accept(DialogueLibrary.RELOAD_ID, DialogueLibrary.INSTANCE);
    }

    /** Server stopped: let the throw handler drop its state. */
    public static void serverStopped(MinecraftServer server)
    {
        // Only the throw handler has server-wide state to drop when the server stops.
        THROWS.onServerStopped(server);
    }

    public static void entityLoad(Entity entity, ServerLevel level)
    {
        // Load and unload both go only to the dread director.
        DREAD.onEntityLoad(entity, level);
    }

    public static void entityUnload(Entity entity, ServerLevel level)
    {
        DREAD.onEntityUnload(entity, level);
    }

    /** A block was placed: the witnesses hear of it. */
    public static void blockPlaced(ServerPlayer player, BlockPos pos, BlockState state)
    {
        WITNESS.onBlockPlaced(player, pos, state);
    }

    /** A player killed a living entity: the witnesses hear of it. */
    public static void playerKilledEntity(ServerPlayer killer, LivingEntity victim)
    {
        WITNESS.onPlayerKilledEntity(killer, victim);
    }

    /** The player threw an item: hand it to the throw handler. */
    public static void itemTossed(ItemEntity toss, Player player)
    {
        THROWS.onToss(toss, player);
    }
}
