// The stand-in host's frame: what the game draws after each client tick. Drawing itself is the stand-in's no-op,
// but the mod's frame code runs: the loader's render events, and each entity through its registered renderer.
package host;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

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
import net.minecraft.client.renderer.fog.environment.AtmosphericFogEnvironment;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

final class Frame {
    final Camera camera = new Camera();
    final DeltaTracker delta = runsNormally -> 1.0F;
    /** Filled anew each frame, as the game extracts a fresh render state every frame. */
    LevelRenderState state = new LevelRenderState();
    final FogData fog = new FogData();
    final AtmosphericFogEnvironment environment = new AtmosphericFogEnvironment();

    /** The entity renderers the loader registered, and the model layers they bake. */
    final Map<EntityType<?>, EntityRendererProvider<?>> providers = new HashMap<>();
    final Map<ModelLayerLocation, LayerDefinition> layers = new HashMap<>();
    private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new HashMap<>();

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
}
