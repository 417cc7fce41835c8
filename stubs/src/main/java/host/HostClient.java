// The stand-in host's client: the game client beside the server, as in single player. Each tick its level mirrors
// the server's level around the player: each entity's position and synched data only.
package host;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.LinkedHashMap;
import java.util.Map;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.Level;

public final class HostClient {
    private final Host host;
    private final ClientHooks hooks;
    public final Minecraft mc;
    private final Map<ResourceKey<Level>, ClientLevel> levels = new LinkedHashMap<>();
    private Frame frame;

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
        LocalPlayer local = new LocalPlayer(cl, host.player.getUUID(), host.player.getName().getString());
        mc.joinWorld(host.server, cl, local);
        mirror();
        hooks.commands();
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
        if (mc.level == null) return;
        if (frame == null) frame = hooks.newFrame(mc);
        frame.state = new LevelRenderState();
        frame.effects = host.effects.get(mc.level.dimension());
        hooks.frame(frame);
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
        local.setHealth(player.getHealth());
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            local.getInventory().setItem(i, player.getInventory().getItem(i).copy());
        }
        // A menu the server opened for the player opens its screen here, as the game's open-screen packet does.
        if (player.containerMenu instanceof ChestMenu menu && (local.containerMenu == null || local.containerMenu.containerId != menu.containerId)) {
            // The screen here always gets three rows over an empty container, whatever the
            // server's menu holds. The game builds it from the menu type its packet names and
            // fills the slots by later updates.
            ChestMenu shown = ChestMenu.threeRows(menu.containerId, local.getInventory(), new SimpleContainer(27));
            local.containerMenu = shown;
            mc.setScreen(new ContainerScreen(shown, local.getInventory(), ((MenuProvider) menu.getContainer()).getDisplayName()));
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

    /** Runs a client verb (key, type, screen, reload: the resource reload of F3+T); false when the verb is not one of these. */
    boolean run(String[] w, String line) {
        switch (w[0]) {
            case "key" -> {
                int key = key(w[1]);
                if (w[2].equals("down")) mc.keyPress(key);
                else mc.keyRelease(key);
            }
            case "type" -> {
                mc.typeText(line.substring(line.indexOf("type") + 5));
                mc.keyPress(GLFW.GLFW_KEY_ENTER);
                mc.keyRelease(GLFW.GLFW_KEY_ENTER);
            }
            case "reload" -> mc.reloadResourcePacks();
            case "screen" -> {
                System.out.println("[host] screen: " + (mc.screen == null ? "none" : mc.screen.getTitle().getString()));
                for (String text : mc.lastFrameText()) System.out.println("[host]   " + text);
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /** A key by its mapping (full name, or the part after the last dot, e.g. talk), or a letter, enter, escape, backspace, left, right. */
    private int key(String name) {
        for (KeyMapping k : mc.options.keyMappings) {
            if (k.getName().equals(name) || k.getName().endsWith("." + name)) return k.keyCode();
        }
        return switch (name) {
            case "enter" -> GLFW.GLFW_KEY_ENTER;
            case "escape" -> GLFW.GLFW_KEY_ESCAPE;
            case "backspace" -> GLFW.GLFW_KEY_BACKSPACE;
            case "left" -> GLFW.GLFW_KEY_LEFT;
            case "right" -> GLFW.GLFW_KEY_RIGHT;
            default -> {
                if (name.length() != 1) throw new IllegalArgumentException("no key " + name);
                yield Character.toUpperCase(name.charAt(0));
            }
        };
    }

    boolean command(String command) {
        return hooks.command(command);
    }

    /** Runs a command if the dispatcher knows it; false when it is not one of its commands. */
    static <S> boolean run(CommandDispatcher<S> commands, String command, S source) {
        try {
            commands.parse(command, source);
        } catch (CommandSyntaxException notForTheClient) {
            return false;
        }
        try {
            commands.execute(command, source);
        } catch (CommandSyntaxException e) {
            Minecraft.getInstance().player.sendSystemMessage(Component.literal(e.getMessage()));
        }
        return true;
    }
}
