// The stand-in host's client: the game client beside the server, as in single player. Each tick its level mirrors
// the server's level around the player: each entity's position and synched data only.
package host;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.Level;

public final class HostClient {
    private final Host host;
    private final ClientHooks hooks;
    public final Minecraft mc;
    private final Map<ResourceKey<Level>, ClientLevel> levels = new LinkedHashMap<>();
    private CommandDispatcher<CommandSourceStack> commands;

    HostClient(Host host, ClientHooks hooks) {
        this.host = host;
        this.hooks = hooks;
        this.mc = new Minecraft(host.gameDir.toFile());
    }

    void boot() {
        hooks.boot(mc);
    }

    void join(ServerLevel level) {
        levels.clear();
        ClientLevel cl = level(level);
        LocalPlayer local = new LocalPlayer(cl, Host.PLAYER_UUID, "Player");
        mc.joinWorld(host.server, cl, local);
        mirror();
        commands = new CommandDispatcher<>();
        hooks.commands(commands);
        hooks.joined(local);
    }

    void leave() {
        LocalPlayer local = mc.player;
        if (local == null) return;
        mc.disconnect();
        hooks.left(local);
    }

    private ClientLevel level(ServerLevel level) {
        return levels.computeIfAbsent(level.dimension(), k -> new ClientLevel(k, level.dimensionType()));
    }

    void tick() {
        if (mc.player == null) return;
        mirror();
        hooks.tick(false);
        mc.tick();
        hooks.tick(true);
    }

    /** The client sees the player's level as the server has it: each entity's position and synched data only. */
    private void mirror() {
        ServerPlayer player = host.player;
        ServerLevel level = player.level();
        ClientLevel cl = level(level);
        if (mc.level != cl) mc.setLevel(cl);
        cl.setTimeFromServer(level.getGameTime(), level.getOverworldClockTime());
        LocalPlayer local = mc.player;
        local.setPos(player.getX(), player.getY(), player.getZ());
        local.setYRot(player.getYRot());
        local.setXRot(player.getXRot());
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            local.getInventory().setItem(i, player.getInventory().getItem(i).copy());
        }
        for (Entity e : level.getAllEntities()) {
            if (e == player || e.isRemoved()) continue;
            Entity copy = cl.getEntity(e.getUUID());
            if (copy == null) {
                copy = e.getType().create(cl, EntitySpawnReason.EVENT);
                if (copy == null) continue;
                copy.setUUID(e.getUUID());
                cl.addEntity(copy);
            }
            copy.setPos(e.getX(), e.getY(), e.getZ());
            copy.setYRot(e.getYRot());
            copy.getEntityData().assignValues(e.getEntityData().packAll());
        }
        for (Entity copy : cl.getAllEntities()) {
            if (copy == local) continue;
            Entity original = level.getEntity(copy.getUUID());
            if (original == null || original.isRemoved()) cl.removeEntity(copy.getUUID(), Entity.RemovalReason.DISCARDED);
        }
    }

    /** The client's half of a right click with the held item, which the game runs before the server's. */
    void use() {
        mirror();
        ItemStack held = mc.player.getMainHandItem();
        if (!held.isEmpty()) held.getItem().use(mc.level, mc.player, InteractionHand.MAIN_HAND);
    }

    /** Runs a client command; false when the command is not one of the client's, for the server to take. */
    boolean command(String command) {
        CommandSourceStack source = new CommandSourceStack(null, null, null, 0);
        try {
            commands.parse(command, source);
        } catch (CommandSyntaxException notForTheClient) {
            return false;
        }
        try {
            commands.execute(command, source);
        } catch (CommandSyntaxException e) {
            mc.player.sendSystemMessage(Component.literal(e.getMessage()));
        }
        return true;
    }
}
