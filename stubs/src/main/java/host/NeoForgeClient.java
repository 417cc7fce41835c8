// The stand-in host's NeoForge client side: the client registration events on the mod bus, then the client's game
// events on NeoForge.EVENT_BUS.
package host;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.serialization.MapCodec;

import java.util.HashMap;
import java.util.Map;

import org.joml.Matrix4f;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.world.entity.EntityType;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.CustomSkyboxRenderer;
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
    private final Map<Identifier, MapCodec<? extends SpecialModelRenderer.Unbaked>> specialModels = new HashMap<>();
    /** The sky renderers by the effects id a dimension type names. */
    private final Map<Identifier, CustomSkyboxRenderer> skyboxes = new HashMap<>();

    NeoForgeClient(IEventBus modBus, IEventBus gameBus) {
        this.modBus = modBus;
        this.gameBus = gameBus;
    }

    @Override
    public void boot(Minecraft mc) {
        modBus.post(new RegisterKeyMappingsEvent(mc.options));
        modBus.post(new EntityRenderersEvent.RegisterRenderers(renderers));
        modBus.post(new EntityRenderersEvent.RegisterLayerDefinitions(layers));
        modBus.post(new RegisterSpecialModelRendererEvent(specialModels));
        modBus.post(new RegisterCustomEnvironmentEffectRendererEvent(skyboxes));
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
        frame.specialModels.putAll(specialModels);
        return frame;
    }

    @Override
    public void frame(Frame f) {
        Minecraft mc = Minecraft.getInstance();
        // The sky renderer of the dimension's effects comes first; the extract listeners may set one where there is none.
        f.state.customSkyboxRenderer = f.effects == null ? null : skyboxes.get(f.effects);
        gameBus.post(new ExtractLevelRenderStateEvent(mc.level, f.delta, f.state));
        // The fog colour passed here is always 0.7, 0.8, 1.0, whereas in the game listeners
        // receive the colour worked out from biome, weather and time of day.
        gameBus.post(new ViewportEvent.ComputeFogColor(f.camera, 0.7F, 0.8F, 1.0F));
        gameBus.post(new ViewportEvent.RenderFog(f.camera, f.environment, f.fog));
        // The sky pass: the render state's sky renderer, if any, draws the sky (fog set up by the stand-in's no-op).
        if (f.state.customSkyboxRenderer != null) {
            f.state.customSkyboxRenderer.renderSky(f.state, f.state.skyRenderState, new Matrix4f(), () -> { });
        }
        // The pose passed here and to the sky renderer is an identity matrix, whereas the game
        // hands listeners the camera's actual model-view matrix.
        gameBus.post(new RenderLevelStageEvent.AfterLevel(f.state, new Matrix4f()));
        f.entities(mc);
        f.heldItem(mc);
    }

    @Override
    public void tick(boolean post) {
        gameBus.post(post ? new ClientTickEvent.Post() : new ClientTickEvent.Pre());
    }
}
