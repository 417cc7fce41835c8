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
import net.minecraft.world.level.Level;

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

    /** The client side; called only when there is a client. */
    ClientHooks clientHooks();
}
