// Stand-in for the game's built-in render pipelines.
package net.minecraft.client.renderer;

import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

public final class RenderPipelines {
    public static final RenderPipeline.Snippet POST_PROCESSING_SNIPPET =
            new RenderPipeline.Snippet(null, null, List.of(), Map.of(), null, null);
    public static final RenderPipeline GUI_TEXTURED = RenderPipeline.builder()
            .withLocation(Identifier.withDefaultNamespace("pipeline/gui_textured"))
            .withVertexShader(Identifier.withDefaultNamespace("core/position_tex_color"))
            .withFragmentShader(Identifier.withDefaultNamespace("core/position_tex_color"))
            .withSampler("Sampler0")
            .build();

    private RenderPipelines() {
    }
}
