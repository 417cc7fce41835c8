package com.solnolix.client;

import com.solnolix.client.entity.DollItemRenderer;
import com.solnolix.client.entity.DollModel;
import com.solnolix.client.entity.DollRenderer;
import com.solnolix.client.entity.MonsterModel;
import com.solnolix.core.EclipseConstants;
import com.solnolix.doll.voice.VoiceLibrary;
import com.solnolix.mixin.client.BossHealthOverlayAccessor;
import com.solnolix.registry.EclipseEntities;
import com.solnolix.util.EclipseLog;

import net.fabricmc.fabric.api.client.rendering.v1.ModelLayerRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelExtractionContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.fabricmc.fabric.api.resource.v1.pack.PackActivationType;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.special.SpecialModelRenderers;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

/**
 * Fabric client wiring: entity renderers and model layers, the item special renderer, sky extras,
 * the boss bar HUD element, resource reload listeners and the built-in resource pack.
 */
public final class ClientSetupFabric {
    /** Sky-extras payload read by {@link EclipseSkyboxes}, stored on the level render state. */
    public static final RenderStateDataKey<SkyExtra> SKY_EXTRA = RenderStateDataKey.create();

    private ClientSetupFabric() {}

    public static void register() {
        // Entity renderers.
        EntityRenderers.register(EclipseEntities.DOLL.get(), DollRenderer::new);

        // Entity model layers (the doll body + the monster's shared mesh).
        ModelLayerRegistry.registerModelLayer(DollModel.LAYER, DollModel::createBodyLayer);
        // Both model layers must be registered before any renderer that bakes them is created.
        ModelLayerRegistry.registerModelLayer(MonsterModel.LAYER, MonsterModel::createBodyLayer);

        // Item special renderer for the doll (type "solnolix:doll").
        SpecialModelRenderers.ID_MAPPER.put(EclipseConstants.id("doll"), DollItemRenderer.Unbaked.MAP_CODEC);

        // Custom sky boxes.
        EclipseSkyboxes.bootstrap();
        // The sky reads its per-frame extras back from the level render state, filled in at END_EXTRACTION.
        EclipseSkyboxes.bindFrameDataReader(s -> s.getDataOrDefault(SKY_EXTRA, SkyExtra.MISSING));
        // Fills SKY_EXTRA each frame; frames where it is missing fall back to SkyExtra.MISSING
        // through the reader bound above.
        LevelRenderEvents.END_EXTRACTION.register(ClientSetupFabric::onExtract);

        registerBossBar();
        registerPostFxReload();

        // Ship the mod's sun, moon and water textures as a built-in resource pack.
        registerBuiltinPack();
    }

    /**
     * Registers the built-in resource pack shipped in this mod's jar at
     * {@code /resourcepacks/sun_moon_water}. Logs a warning instead of failing if the pack or the
     * mod container cannot be found.
     */
    private static void registerBuiltinPack() {
        // The mod id string must match the one in the mod's metadata, or the container lookup
        // fails and only a warning is logged.
        FabricLoader.getInstance()
                .getModContainer(EclipseConstants.MODID)
                .ifPresentOrElse(container -> {
                    Identifier id = EclipseConstants.id(EclipseBuiltinPack.PACK_NAME);
                    boolean registered = ResourceLoader.registerBuiltinPack(id, container,
                            EclipseBuiltinPack.displayName(),
                            EclipseBuiltinPack.enabledByDefault()
                                    ? PackActivationType.DEFAULT_ENABLED
                                    : PackActivationType.NORMAL);
                    // A false result means the pack folder is missing from the jar; the mod keeps
                    // running without those textures.
                    if (registered) {
                        EclipseBuiltinPack.registered(id.toString());
                    } else {
                        EclipseLog.warn(
                                "[Eclipse] built-in resource pack not found in the jar at resourcepacks/sun_moon_water"
                                        + " -- the mod's sun, moon and water textures will not be available.");
                    }
                }, () -> EclipseLog.warn(
                        "[Eclipse] no ModContainer for solnolix; the built-in resource pack was not registered."));
    }

    /**
     * Replaces the vanilla {@code BOSS_BAR} HUD element with {@link EclipseBossBar}'s stacked draw,
     * falling back to the vanilla element when it reports that it drew nothing.
     */
    private static void registerBossBar() {
        // The replacement keeps a handle to the vanilla element so it can still fall back to it.
        HudElementRegistry.replaceElement(VanillaHudElements.BOSS_BAR, original -> {
            return (GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) -> {
                // Reads the overlay's event map through a mixin accessor; the cast only works
                // while that mixin is applied.
                BossHealthOverlay overlay = Minecraft.getInstance().gui.getBossOverlay();
                boolean drew = EclipseBossBar.drawStack(graphics,
                        ((BossHealthOverlayAccessor) overlay).solnolix$events().values());
                // Vanilla draws only when the stacked draw drew nothing, so bars never appear
                // twice.
                if (!drew) {
                    original.extractRenderState(graphics, deltaTracker);
                }
            };
        });
    }

    private static void registerPostFxReload() {
        // On every client resource reload both post-effects and the voice library reload.
        ResourceLoader.get(PackType.CLIENT_RESOURCES).registerReloadListener(
                EclipsePostFx.RELOAD_LISTENER_ID,
                (ResourceManagerReloadListener) resourceManager -> EclipsePostFx.onResourceReload());
        ResourceLoader.get(PackType.CLIENT_RESOURCES).registerReloadListener(
                VoiceLibrary.RELOAD_LISTENER_ID,
                (ResourceManagerReloadListener) VoiceLibrary::onResourceReload);
    }

    private static void onExtract(LevelExtractionContext ctx) {
        // Once set, the flag stays on until the client restarts; the sky then gets
        // SkyExtra.MISSING.
        if (extractionBroken) return;
        try {
            float partialTick = ctx.deltaTracker().getGameTimeDeltaPartialTick(false);
            // Game time wraps into one 24000-tick day. Example: tick 30000 with partial tick 0.5
            // gives (6000 + 0.5) / 24000, about 0.25.
            long dayTime = ctx.level().getGameTime() % 24000L;
            float timeOfDay = (dayTime + partialTick) / 24000.0f;
            ctx.levelState().setData(SKY_EXTRA,
                    new SkyExtra(timeOfDay, ctx.level().getThunderLevel(partialTick),
                            EclipseSkyboxes.forDimension(ctx.level().dimension())));
        } catch (Throwable t) {
            // Turn extraction off for the rest of the session rather than let it throw every frame.
            extractionBroken = true;
            EclipseLog.error("sky extraction disabled on this session (END_EXTRACTION threw)", t);
        }
    }

    /** Set once extraction throws, so a sky-extras failure can't repeat every frame in this session. */
    private static boolean extractionBroken = false;
}
