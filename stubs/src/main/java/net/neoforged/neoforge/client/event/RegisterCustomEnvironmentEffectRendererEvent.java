// Stand-in for NeoForge's custom environment renderer registration event (sky renderers by id).
package net.neoforged.neoforge.client.event;

import java.util.Map;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.client.CustomSkyboxRenderer;

public class RegisterCustomEnvironmentEffectRendererEvent extends Event {
    private final Map<Identifier, CustomSkyboxRenderer> skyboxRenderers;

    public RegisterCustomEnvironmentEffectRendererEvent(Map<Identifier, CustomSkyboxRenderer> skyboxRenderers) {
        this.skyboxRenderers = skyboxRenderers;
    }

    public void registerSkyboxRenderer(Identifier id, CustomSkyboxRenderer renderer) {
        if (skyboxRenderers.putIfAbsent(id, renderer) != null) throw new IllegalStateException("Sky renderer " + id + " is already registered");
    }
}
