// The stand-in host's Fabric side: reads fabric.mod.json, calls the `main` entrypoints, and fires the Fabric API
// events through their invokers.
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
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
import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroupEntries;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.fabricmc.api.ModInitializer;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

final class FabricSide implements Loader {
    private boolean dedicated;

    /** The entrypoint classes of one kind (`main` or `client`) named by fabric.mod.json. */
    static List<Object> entrypoints(String kind) {
        try (Reader r = new InputStreamReader(FabricSide.class.getClassLoader().getResourceAsStream("fabric.mod.json"),
                StandardCharsets.UTF_8)) {
            JsonObject mod = JsonParser.parseReader(r).getAsJsonObject();
            List<Object> out = new ArrayList<>();
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has(kind)) return out;
            for (JsonElement e : entrypoints.getAsJsonArray(kind)) {
                // Each entry is taken only as a class name built through its public no-argument
                // constructor; Fabric Loader also accepts "Class::member" values and language
                // adapters.
                String name = e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
                out.add(Class.forName(name).getConstructor().newInstance());
            }
            return out;
        } catch (Exception e) {
            throw new IllegalStateException("cannot load the " + kind + " entrypoints of fabric.mod.json", e);
        }
    }

    @Override
    public void boot(Host host) {
        dedicated = host.client == null;
        for (Object main : entrypoints("main")) ((ModInitializer) main).onInitialize();
        for (String tab : NeoForgeLoader.TABS) {
            ItemGroupEvents.modifyEntriesEvent(ResourceKey.create(Registries.CREATIVE_MODE_TAB, Identifier.withDefaultNamespace(tab)))
                    .invoker().modifyEntries(new FabricItemGroupEntries(new ArrayList<>()));
        }
    }

    @Override
    public void serverStarting(MinecraftServer server, BiConsumer<Identifier, PreparableReloadListener> reloadListeners) {
        // The registry access is null here, where the game passes a non-null command build
        // context.
        CommandRegistrationCallback.EVENT.invoker().register(server.getCommandDispatcher(), null,
                dedicated ? Commands.CommandSelection.DEDICATED : Commands.CommandSelection.INTEGRATED);
        ResourceLoader.reloadListeners(PackType.SERVER_DATA).forEach(reloadListeners);
    }

    @Override
    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return ClientPlayNetworking.hasGlobalReceiver(type);
    }

    @Override
    public void loggedIn(ServerPlayer player) {
        ServerPlayerEvents.JOIN.invoker().onJoin(player);
    }

    @Override
    public void loggedOut(ServerPlayer player) {
        ServerPlayerEvents.LEAVE.invoker().onLeave(player);
    }

    @Override
    public void serverTick(MinecraftServer server, boolean post) {
        if (post) ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
    }

    @Override
    public void levelTick(ServerLevel level) {
        ServerTickEvents.END_LEVEL_TICK.invoker().onEndTick(level);
    }

    @Override
    public void playerTick(ServerPlayer player) {
        // Fabric has no player tick event.
    }

    @Override
    public boolean entityJoin(Entity entity, Level level) {
        if (level instanceof ServerLevel server) ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, server);
        return true;
    }

    @Override
    public void entityLeave(Entity entity, Level level) {
        if (level instanceof ServerLevel server) ServerEntityEvents.ENTITY_UNLOAD.invoker().onUnload(entity, server);
    }

    @Override
    public void death(LivingEntity entity, DamageSource source) {
        ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(entity, source);
    }

    @Override
    public void serverStopped(MinecraftServer server) {
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
    }

    @Override
    public void respawned(ServerPlayer player) {
        // The same player is passed as the old and the new one, with alive true, though the host
        // fires this only after a death; in the game a new ServerPlayer replaces the old one and
        // alive is false after a death.
        ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(player, player, true);
    }

    @Override
    public void changedDimension(ServerPlayer player) {
        // Origin and destination are both the player's current level, unlike the game, which
        // passes the level left and the level entered.
        ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.invoker().afterChangeLevel(player, player.level(), player.level());
    }

    @Override
    public boolean attack(Player player, Entity target) {
        return AttackEntityCallback.EVENT.invoker().interact(player, target.level(), InteractionHand.MAIN_HAND, target, null)
                != InteractionResult.PASS;
    }

    @Override
    public boolean interact(Player player, InteractionHand hand, Entity target) {
        return UseEntityCallback.EVENT.invoker().interact(player, target.level(), hand, target, null) != InteractionResult.PASS;
    }

    @Override
    public boolean breakBlock(Level level, Player player, BlockPos pos, BlockState state) {
        return !PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(level, player, pos, state, level.getBlockEntity(pos));
    }

    @Override
    public boolean placeBlock(Player player, BlockPos pos, BlockState state) {
        return false;
    }

    @Override
    public Player.BedSleepingProblem sleep(Player player, BlockPos bed, Player.BedSleepingProblem problem) {
        Player.BedSleepingProblem mods = EntitySleepEvents.ALLOW_SLEEPING.invoker().allowSleep(player, bed);
        return mods != null ? mods : problem;
    }

    @Override
    public boolean toss(ItemEntity item, Player player) {
        return false;
    }

    @Override
    public ClientHooks clientHooks() {
        return new FabricClientSide();
    }
}
