// The stand-in host's NeoForge client side: the client registration events on the mod bus, then the client's game
// events on NeoForge.EVENT_BUS.
package host;

import com.mojang.brigadier.CommandDispatcher;

import java.util.HashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.packs.PackType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterSpecialModelRendererEvent;
import net.neoforged.neoforge.event.AddPackFindersEvent;

final class NeoForgeClient implements ClientHooks {
    private final IEventBus modBus;
    private final IEventBus gameBus;
    private CommandDispatcher<CommandSourceStack> commands;

    NeoForgeClient(IEventBus modBus, IEventBus gameBus) {
        this.modBus = modBus;
        this.gameBus = gameBus;
    }

    @Override
    public void boot(Minecraft mc) {
        modBus.post(new RegisterKeyMappingsEvent(mc.options));
        modBus.post(new EntityRenderersEvent.RegisterRenderers(new HashMap<>()));
        modBus.post(new EntityRenderersEvent.RegisterLayerDefinitions(new HashMap<>()));
        modBus.post(new RegisterSpecialModelRendererEvent(new HashMap<>()));
        modBus.post(new AddPackFindersEvent(PackType.CLIENT_RESOURCES, mc.getResourcePackRepository()::addPack));
        modBus.post(new AddClientReloadListenersEvent(mc::registerReloadListener));
        mc.reloadResourcePacks();
    }

    @Override
    public void commands() {
        commands = new CommandDispatcher<>();
        gameBus.post(new RegisterClientCommandsEvent(commands));
    }

    @Override
    public boolean command(String command) {
        return HostClient.run(commands, command, new CommandSourceStack(null, null, null, 0));
    }

    @Override
    public void joined(LocalPlayer player) {
        gameBus.post(new ClientPlayerNetworkEvent.LoggingIn(player));
    }

    @Override
    public void left(LocalPlayer player) {
        gameBus.post(new ClientPlayerNetworkEvent.LoggingOut(player));
    }

    @Override
    public void tick(boolean post) {
        gameBus.post(post ? new ClientTickEvent.Post() : new ClientTickEvent.Pre());
    }
}
