// The stand-in host's frame: what the game draws after each client tick. Drawing itself is the stand-in's no-op,
// but the mod's frame code runs: the loader's render events, each entity through its registered renderer, and the
// held item through the special model renderer its item model names.
package host;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.MapCodec;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.special.NoDataSpecialModelRenderer;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.client.renderer.fog.environment.AtmosphericFogEnvironment;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;

final class Frame {
    final Camera camera = new Camera();
    /**
     * The partial tick is always 1.0 here. The game's runs from 0 to 1 within a tick, so any
     * interpolated render state here always sits at the entity's current position.
     */
    final DeltaTracker delta = runsNormally -> 1.0F;
    /** Filled anew each frame, as the game extracts a fresh render state every frame. */
    LevelRenderState state = new LevelRenderState();
    final FogData fog = new FogData();
    final AtmosphericFogEnvironment environment = new AtmosphericFogEnvironment();

    /** The entity renderers the loader registered, and the model layers they bake. */
    final Map<EntityType<?>, EntityRendererProvider<?>> providers = new HashMap<>();
    final Map<ModelLayerLocation, LayerDefinition> layers = new HashMap<>();
    private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new HashMap<>();
    /** The special item model types the loader registered. */
    final Map<Identifier, MapCodec<? extends SpecialModelRenderer.Unbaked>> specialModels = new HashMap<>();
    /** Each held item's special renderer, baked once; null when its item model is not a special one. */
    private final Map<Identifier, SpecialModelRenderer<?>> itemRenderers = new HashMap<>();
    /** The effects the type of the player's dimension names (its sky); null for the game's own. */
    Identifier effects;

    Frame(Minecraft mc) {
        camera.setEntity(mc.player);
    }

    /** Each entity of the client level, through its renderer: its render state filled, then submitted. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    void entities(Minecraft mc) {
        EntityModelSet models = new EntityModelSet(layers);
        for (Entity e : mc.level.getAllEntities()) {
            EntityRendererProvider provider = providers.get(e.getType());
            if (provider == null) continue;
            EntityRenderer renderer = renderers.computeIfAbsent(e.getType(),
                    t -> provider.create(new EntityRendererProvider.Context(models)));
            renderer.submit(renderer.createRenderState(e, 1.0F), new PoseStack(), new SubmitNodeCollector(), state.cameraRenderState);
        }
    }

    /** The held item as the hand draws it: through the special model renderer its item model names, if any. */
    void heldItem(Minecraft mc) {
        ItemStack held = mc.player.getMainHandItem();
        if (held.isEmpty()) return;
        Identifier item = BuiltInRegistries.ITEM.getKey(held.getItem());
        if (!itemRenderers.containsKey(item)) itemRenderers.put(item, bake(mc, item));
        if (itemRenderers.get(item) instanceof NoDataSpecialModelRenderer renderer) {
            renderer.submit(new PoseStack(), new SubmitNodeCollector(), FULL_BRIGHT, NO_OVERLAY, false, 0);
        }
    }

    private static final int FULL_BRIGHT = 0xF000F0;
    private static final int NO_OVERLAY = 10 << 16;

    /** The item model {@code assets/<ns>/items/<item>.json}: a "minecraft:special" one names its renderer's type. */
    private SpecialModelRenderer<?> bake(Minecraft mc, Identifier item) {
        Optional<Resource> file = mc.getResourceManager().getResource(
                Identifier.fromNamespaceAndPath(item.getNamespace(), "items/" + item.getPath() + ".json"));
        if (file.isEmpty()) return null;
        try (Reader r = new InputStreamReader(file.get().open(), StandardCharsets.UTF_8)) {
            JsonObject model = JsonParser.parseReader(r).getAsJsonObject().getAsJsonObject("model");
            if (!model.get("type").getAsString().equals("minecraft:special")) return null;
            Identifier type = Identifier.tryParse(model.getAsJsonObject("model").get("type").getAsString());
            MapCodec<? extends SpecialModelRenderer.Unbaked> codec = specialModels.get(type);
            if (codec == null) throw new IllegalStateException("No special model type " + type + " for " + item);
            // The type's own fields: the stand-in reads none from the JSON (the mod's one type has none).
            return codec.codec().decode(new CompoundTag()).bake(new SpecialModelRenderer.BakingContext(new EntityModelSet(layers)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
