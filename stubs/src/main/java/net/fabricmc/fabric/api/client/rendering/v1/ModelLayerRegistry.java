// Stand-in for Fabric API's model layer registry: the layer definitions of the mod's models, by layer.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;

public final class ModelLayerRegistry {
    private static final Map<ModelLayerLocation, TexturedLayerDefinitionProvider> PROVIDERS = new LinkedHashMap<>();

    private ModelLayerRegistry() {
    }

    public static void registerModelLayer(ModelLayerLocation location, TexturedLayerDefinitionProvider provider) {
        if (PROVIDERS.putIfAbsent(location, provider) != null) {
            throw new IllegalStateException("Layer " + location + " is already registered");
        }
    }

    /** Every registered layer, built: what the launcher's frame bakes models from. */
    public static Map<ModelLayerLocation, LayerDefinition> layers() {
        Map<ModelLayerLocation, LayerDefinition> out = new LinkedHashMap<>();
        PROVIDERS.forEach((location, provider) -> out.put(location, provider.createLayerDefinition()));
        return out;
    }

    @FunctionalInterface
    public interface TexturedLayerDefinitionProvider {
        LayerDefinition createLayerDefinition();
    }
}
