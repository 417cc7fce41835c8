// Stand-in for blaze3d's render pipeline description: shaders, samplers, uniforms, vertex format.
package com.mojang.blaze3d.pipeline;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.Identifier;

public final class RenderPipeline {
    private final Identifier location;
    private final Identifier vertexShader;
    private final Identifier fragmentShader;
    private final List<String> samplers;
    private final Map<String, UniformType> uniforms;
    private final VertexFormat vertexFormat;
    private final VertexFormat.Mode vertexFormatMode;
    private final boolean cull;

    private RenderPipeline(Builder b) {
        this.location = b.location;
        this.vertexShader = b.vertexShader;
        this.fragmentShader = b.fragmentShader;
        this.samplers = List.copyOf(b.samplers);
        this.uniforms = Map.copyOf(b.uniforms);
        this.vertexFormat = b.vertexFormat;
        this.vertexFormatMode = b.vertexFormatMode;
        this.cull = b.cull;
    }

    public static Builder builder(Snippet... snippets) {
        Builder builder = new Builder();
        for (Snippet snippet : snippets) {
            builder.apply(snippet);
        }
        return builder;
    }

    public Identifier getLocation() {
        return location;
    }

    public Identifier getVertexShader() {
        return vertexShader;
    }

    public Identifier getFragmentShader() {
        return fragmentShader;
    }

    @Override
    public String toString() {
        return String.valueOf(location);
    }

    /** A reusable part of a pipeline description, applied first by {@link #builder(Snippet...)}. */
    public record Snippet(Identifier vertexShader, Identifier fragmentShader, List<String> samplers,
                          Map<String, UniformType> uniforms, VertexFormat vertexFormat, VertexFormat.Mode vertexFormatMode) {
    }

    public static final class Builder {
        private Identifier location;
        private Identifier vertexShader;
        private Identifier fragmentShader;
        private final List<String> samplers = new ArrayList<>();
        private final Map<String, UniformType> uniforms = new LinkedHashMap<>();
        private VertexFormat vertexFormat;
        private VertexFormat.Mode vertexFormatMode;
        private boolean cull = true;

        private void apply(Snippet s) {
            // Null snippet fields are skipped here, and a snippet's mode is taken only along with
            // its vertex format.
            if (s.vertexShader() != null) vertexShader = s.vertexShader();
            if (s.fragmentShader() != null) fragmentShader = s.fragmentShader();
            samplers.addAll(s.samplers());
            uniforms.putAll(s.uniforms());
            if (s.vertexFormat() != null) {
                vertexFormat = s.vertexFormat();
                vertexFormatMode = s.vertexFormatMode();
            }
        }

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(Identifier shader) {
            this.vertexShader = shader;
            return this;
        }

        public Builder withFragmentShader(Identifier shader) {
            this.fragmentShader = shader;
            return this;
        }

        public Builder withSampler(String sampler) {
            samplers.add(sampler);
            return this;
        }

        public Builder withUniform(String name, UniformType type) {
            uniforms.put(name, type);
            return this;
        }

        public Builder withVertexFormat(VertexFormat format, VertexFormat.Mode mode) {
            this.vertexFormat = format;
            this.vertexFormatMode = mode;
            return this;
        }

        public Builder withCull(boolean cull) {
            this.cull = cull;
            return this;
        }

        public RenderPipeline build() {
            // Only a missing location is rejected here; blaze3d's build also throws when the
            // shaders or the vertex format and mode are unset, so a pipeline without shaders still
            // builds in this stub and shows up only as invalid from precompilePipeline.
            if (location == null) {
                throw new IllegalStateException("Missing location");
            }
            return new RenderPipeline(this);
        }
    }
}
