// The stand-in host's Fabric client side: calls the `client` entrypoints, runs the client reload listeners, and
// fires the client events through their invokers.
package host;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.fabricmc.fabric.api.client.rendering.v1.ModelLayerRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelExtractionContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.special.SpecialModelRenderers;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.packs.PackType;

final class FabricClientSide implements ClientHooks {
    private CommandDispatcher<FabricClientCommandSource> commands;

    @Override
    public void boot(Minecraft mc) {
        for (Object client : FabricSide.entrypoints("client")) ((ClientModInitializer) client).onInitializeClient();
        ResourceLoader.reloadListeners(PackType.CLIENT_RESOURCES).forEach(mc::registerReloadListener);
        mc.reloadResourcePacks();
    }

    @Override
    public void commands() {
        commands = new CommandDispatcher<>();
        // Fabric passes a command build context as the second argument; this passes null.
        ClientCommandRegistrationCallback.EVENT.invoker().register(commands, null);
    }

    @Override
    public boolean command(String command) {
        return HostClient.run(commands, command, new FabricClientCommandSource());
    }

    @Override
    public void joined(LocalPlayer player) {
        Minecraft mc = Minecraft.getInstance();
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(mc.getConnection(), new PacketSender() { }, mc);
    }

    @Override
    public void left(LocalPlayer player) {
        // Fabric passes the connection's packet listener; this passes null.
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(null, Minecraft.getInstance());
    }

    @Override
    public Frame newFrame(Minecraft mc) {
        Frame frame = new Frame(mc);
        frame.providers.putAll(EntityRenderers.providers());
        frame.layers.putAll(ModelLayerRegistry.layers());
        frame.specialModels.putAll(SpecialModelRenderers.ID_MAPPER);
        return frame;
    }

    @Override
    public void frame(Frame f) {
        Minecraft mc = Minecraft.getInstance();
        LevelRenderEvents.END_EXTRACTION.invoker().endExtraction(new LevelExtractionContext(mc.level, f.delta, f.state));
        f.entities(mc);
        f.heldItem(mc);
    }

    @Override
    public void tick(boolean post) {
        // A pre-tick call does nothing, so the start-of-tick event is never fired, unlike Fabric,
        // which fires START_CLIENT_TICK.
        if (post) ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(Minecraft.getInstance());
    }
}
