package com.solnolix.client;

import com.solnolix.SolnoLix;
import com.solnolix.client.entity.DollItemRenderer;
import com.solnolix.client.entity.DollModel;
import com.solnolix.client.entity.DollRenderer;
import com.solnolix.client.entity.MonsterModel;
import com.solnolix.core.EclipseConstants;
import com.solnolix.doll.voice.VoiceLibrary;
import com.solnolix.platform.EclipseClientHooksNeoForge;
import com.solnolix.registry.EclipseEntities;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterSpecialModelRendererEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.event.AddPackFindersEvent;

import org.joml.Vector4f;

/**
 * Client-only wiring. Loaded only from the {@code Dist.CLIENT} branch in
 * {@link SolnoLix}'s constructor, so its sided references never load on a dedicated server.
 */
public final class ClientSetup {

    private ClientSetup() {}

    public static void init(IEventBus modBus, IEventBus gameBus, ModContainer container) {
        // Client hooks: key mappings, client tick, world join/leave and client commands.
        EclipseClientHooks.bootstrapClient();
        // Registered before the other client listeners; keybinds and client commands go through
        // this wiring entry.
        EclipseClientHooksNeoForge.register(modBus, gameBus);
        modBus.addListener(ClientSetup::onRegisterRenderers);
        modBus.addListener(ClientSetup::onRegisterLayers);
        modBus.addListener(ClientSetup::onRegisterSpecialModelRenderers);
        modBus.addListener(ClientSetup::onAddReloadListeners);
        // The forest's own skybox renderer, under the id its dimension names.
        modBus.addListener(ForgottenForestEffects::onRegisterEnvironmentRenderers);

        // Registered at LOWEST so other listeners see the boss bar first.
        gameBus.addListener(EventPriority.LOWEST, ClientSetup::onBossEventProgress);
        // Fog colour and fog shape.
        gameBus.addListener(ClientSetup::onFogColor);
        gameBus.addListener(ClientSetup::onRenderFog);

        // Cosmetic effects drawn after the level.
        gameBus.addListener(ClientSetup::onRenderAfterLevel);
        // The animated sky. The bind registers the frame-data reader; the extract listener
        // carries the per-frame values and claims the sky for dimensions that own one.
        EclipseSkyboxes.bootstrap();
        // The reader is bound before the extract listener is added, so no extract runs without it.
        EclipseSkyNeoForge.bindFrameDataReader();
        gameBus.addListener(EclipseSkyNeoForge::onExtract);

        modBus.addListener(ClientSetup::onAddPackFinders);

        SolnoLix.LOGGER.debug("[{}] Client setup.", SolnoLix.NAME);
    }

    // The bundled built-in resource pack.
    private static void onAddPackFinders(AddPackFindersEvent event) {
        // The finder event fires for both pack types; the pack holds client resources only.
        if (event.getPackType() != PackType.CLIENT_RESOURCES) {
            return;
        }
        Identifier packId = EclipseConstants.id(EclipseBuiltinPack.JAR_DIRECTORY);
        event.addPackFinders(packId, PackType.CLIENT_RESOURCES, EclipseBuiltinPack.displayName(),
                PackSource.BUILT_IN, false, Pack.Position.TOP);
        // Remember the id the pack is listed under, which carries a "mod/" prefix.
        String registeredId = "mod/" + packId;
        // Recorded on every offer, while the seeding below acts on the first offer only.
        EclipseBuiltinPack.registered(registeredId);
        // First offer only: the user may have deliberately dropped it in their list since.
        EclipseBuiltinPack.seedIfNeverOffered(registeredId);
    }

    private static void onAddReloadListeners(AddClientReloadListenersEvent event) {
        // The reload listener ignores the resource manager and just reloads the post effects.
        event.addListener(EclipsePostFx.RELOAD_LISTENER_ID,
                (ResourceManagerReloadListener) rm -> EclipsePostFx.onResourceReload());
        event.addListener(VoiceLibrary.RELOAD_LISTENER_ID,
                (ResourceManagerReloadListener) VoiceLibrary::onResourceReload);
    }

    private static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(EclipseEntities.DOLL.get(), DollRenderer::new);
    }

    private static void onRegisterLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(DollModel.LAYER, DollModel::createBodyLayer);
        event.registerLayerDefinition(MonsterModel.LAYER, MonsterModel::createBodyLayer);
    }

    private static void onRegisterSpecialModelRenderers(RegisterSpecialModelRendererEvent event) {
        // The id must match the special model type named in the item model JSON, or the doll item
        // has no renderer.
        event.register(EclipseConstants.id("doll"), DollItemRenderer.Unbaked.MAP_CODEC);
    }

    private static void onFogColor(ViewportEvent.ComputeFogColor event) {
        // Alpha is fixed at 1 because the event exposes only RGB; the alpha the tint writes is
        // discarded.
        Vector4f color = new Vector4f(event.getRed(), event.getGreen(), event.getBlue(), 1.0F);
        EclipseClientFog.tintFogColor(event.getCamera(), color);
        // Written back in place, so any tint applied by earlier listeners is kept and built on.
        event.setRed(color.x());
        event.setGreen(color.y());
        event.setBlue(color.z());
    }

    private static void onRenderFog(ViewportEvent.RenderFog event) {
        EclipseClientFog.shapeFog(event.getCamera(), event.getEnvironment(), event.getFogData());
    }

    private static void onRenderAfterLevel(RenderLevelStageEvent.AfterLevel event) {
        EclipsePostFx.renderAfterLevel(
                event.getLevelRenderState(), event.getModelViewMatrix());
    }

    private static void onBossEventProgress(CustomizeGuiOverlayEvent.BossEventProgress event) {
        // Cancelling skips the vanilla bar only when this mod drew its own.
        if (EclipseBossBar.drawBarAt(event.getGuiGraphics(), event.getX(), event.getY(),
                event.getIncrement(), event.getBossEvent())) {
            event.setCanceled(true);
        }
    }
}
