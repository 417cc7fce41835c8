// The stand-in host's loader side: how a mod loader boots the mod and tells it what happens in the game.
package host;

import java.util.function.BiConsumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.InteractionHand;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

interface Loader {
    /** Loads the mod and runs its registration (the client side is ClientHooks.boot). */
    void boot(Host host);

    /** The server is starting: commands and data reload listeners are collected. */
    void serverStarting(MinecraftServer server, BiConsumer<Identifier, PreparableReloadListener> reloadListeners);

    boolean hasChannel(CustomPacketPayload.Type<?> type);

    void loggedIn(ServerPlayer player);

    void loggedOut(ServerPlayer player);

    void serverTick(MinecraftServer server, boolean post);

    void levelTick(ServerLevel level);

    void playerTick(ServerPlayer player);

    boolean entityJoin(Entity entity, Level level);

    void entityLeave(Entity entity, Level level);

    void death(LivingEntity entity, DamageSource source);

    void serverStopped(MinecraftServer server);

    void respawned(ServerPlayer player);

    void changedDimension(ServerPlayer player);

    /** A left click on an entity; true when the loader cancelled it. */
    boolean attack(Player player, Entity target);

    /** A right click on an entity; true when the loader cancelled it. */
    boolean interact(Player player, InteractionHand hand, Entity target);

    /** A block broken by the player; true when the loader cancelled it. */
    boolean breakBlock(Level level, Player player, BlockPos pos, BlockState state);

    /** A block placed by the player; true when the loader cancelled it. */
    boolean placeBlock(Player player, BlockPos pos, BlockState state);

    /** Whether the player may sleep in the bed; the game's own answer is {@code problem} (null: yes). */
    Player.BedSleepingProblem sleep(Player player, BlockPos bed, Player.BedSleepingProblem problem);

    /** An item thrown by the player, not yet in the world; true when the loader cancelled it. */
    boolean toss(ItemEntity item, Player player);

    /** The client side; called only when there is a client. */
    ClientHooks clientHooks();
}
