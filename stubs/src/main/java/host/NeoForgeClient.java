// The stand-in host's NeoForge client side: the client registration events on the mod bus, then the client's game
// events on NeoForge.EVENT_BUS.
package host;

import com.mojang.brigadier.CommandDispatcher;

import java.util.HashMap;
import java.util.Map;

import org.joml.Matrix4f;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.server.packs.PackType;
import net.minecraft.world.entity.EntityType;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterCustomEnvironmentEffectRendererEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterSpecialModelRendererEvent;
import net.neoforged.neoforge.event.AddPackFindersEvent;

final class NeoForgeClient implements ClientHooks {
    private final IEventBus modBus;
    private final IEventBus gameBus;
    private CommandDispatcher<CommandSourceStack> commands;
    private final Map<EntityType<?>, EntityRendererProvider<?>> renderers = new HashMap<>();
    private final Map<ModelLayerLocation, LayerDefinition> layers = new HashMap<>();

    NeoForgeClient(IEventBus modBus, IEventBus gameBus) {
        this.modBus = modBus;
        this.gameBus = gameBus;
    }

    @Override
    public void boot(Minecraft mc) {
        modBus.post(new RegisterKeyMappingsEvent(mc.options));
        modBus.post(new EntityRenderersEvent.RegisterRenderers(renderers));
        modBus.post(new EntityRenderersEvent.RegisterLayerDefinitions(layers));
        modBus.post(new RegisterSpecialModelRendererEvent(new HashMap<>()));
        modBus.post(new RegisterCustomEnvironmentEffectRendererEvent(new HashMap<>()));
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
    public Frame newFrame(Minecraft mc) {
        Frame frame = new Frame(mc);
        frame.providers.putAll(renderers);
        frame.layers.putAll(layers);
        return frame;
    }

    @Override
    public void frame(Frame f) {
        Minecraft mc = Minecraft.getInstance();
        gameBus.post(new ExtractLevelRenderStateEvent(mc.level, f.delta, f.state));
        gameBus.post(new ViewportEvent.ComputeFogColor(f.camera, 0.7F, 0.8F, 1.0F));
        gameBus.post(new ViewportEvent.RenderFog(f.camera, f.environment, f.fog));
        gameBus.post(new RenderLevelStageEvent.AfterLevel(f.state, new Matrix4f()));
        f.entities(mc);
    }

    @Override
    public void tick(boolean post) {
        gameBus.post(post ? new ClientTickEvent.Post() : new ClientTickEvent.Pre());
    }
}
