package com.solnolix.client;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.solnolix.core.EclipseConstants;
import com.solnolix.core.VisualsConfig;
import com.solnolix.util.EclipseLog;

import java.util.OptionalDouble;
import java.util.OptionalInt;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MappableRingBuffer;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * The custom Overworld sky: a box around the camera drawn with its own shader, fed the sun
 * direction, star brightness, rain, thunder and the moon phase.
 *
 * It declines, leaving the vanilla sky, when shaders are active, the custom sky is off in the
 * config, the pipeline does not compile, or a draw has failed before.
 */
public final class EclipseSkyEffects implements EclipseSkybox {
	public static final EclipseSkyEffects INSTANCE = new EclipseSkyEffects();

	public static final Identifier SKY_ID = EclipseConstants.id("eclipse_sky");

	/** Moon phase sheet, 4 columns by 2 rows. */
	private static final Identifier MOON = EclipseConstants.id("textures/environment/moon_phases.png");

	/** Scale applied to the unit box. */
	private static final float SKY_RADIUS = 16.0F;

	/** std140: vec4 celestial + vec4 weather + vec4 uv = 3 * 16. */
	private static final int UBO_SIZE = 48;

	private static final RenderPipeline PIPELINE = RenderPipeline.builder()
	        .withLocation(EclipseConstants.id("pipeline/eclipse_sky"))
	        .withVertexShader(EclipseConstants.id("core/eclipse_sky"))
	        .withFragmentShader(EclipseConstants.id("core/eclipse_sky"))
	        .withUniform("DynamicTransforms", UniformType.UNIFORM_BUFFER)
	        .withUniform("Projection", UniformType.UNIFORM_BUFFER)
	        .withUniform("Fog", UniformType.UNIFORM_BUFFER)
	        .withUniform("EclipseSkyParams", UniformType.UNIFORM_BUFFER)
	        .withSampler("Sampler0")
	        .withVertexFormat(DefaultVertexFormat.POSITION, VertexFormat.Mode.QUADS)
	        .withCull(false)
	        .build();

	/* A box, not a dome: six quads, so it draws with the sequential quad index buffer. */
	private static GpuBuffer box;
	private static MappableRingBuffer ubo;

	/* Scratch objects reused every frame on the render thread. */
	private static final Matrix4f MODEL_VIEW = new Matrix4f();
	private static final Vector4f WHITE = new Vector4f(1.0F, 1.0F, 1.0F, 1.0F);
	private static final Vector3f NO_OFFSET = new Vector3f();
	private static final Matrix4f IDENTITY_TEX = new Matrix4f();

	private static boolean broken;
	private static boolean compileFailureLogged;

	private EclipseSkyEffects() {}

	@Override
	public Identifier id() {
		return SKY_ID;
	}

	@Override
	public boolean renderSky(LevelRenderState levelRenderState, SkyRenderState skyRenderState,
			Matrix4fc modelViewMatrix, Runnable setupFog) {
		// Once set, broken stays true for the JVM's lifetime; nothing resets it.
		if (broken) return false;
		if (EclipseShaderCompat.shadersActive()) return false;

		if (!VisualsConfig.customSky()) return false;

		/* Fall back to the vanilla sky while the pipeline does not compile; logged once until it compiles again. */
		if (!RenderSystem.getDevice().precompilePipeline(PIPELINE).isValid()) {
			if (!compileFailureLogged) {
				compileFailureLogged = true;
				EclipseLog.error("[Eclipse] sky pipeline {} failed to compile; vanilla sky stands"
						+ " (the shader compiler error is above; a resource reload retries)",
						PIPELINE.getLocation());
			}
			return false;
		}
		// Cleared so that a later compile failure is logged again.
		compileFailureLogged = false;

		// Fog is set up before drawing; the pass reads the shared Fog uniform.
		setupFog.run();
		try {
			draw(levelRenderState, skyRenderState, modelViewMatrix);
			return true;
		} catch (Throwable t) {
			/* A failed draw turns the custom sky off for the rest of the session. */
			EclipseLog.error("[Eclipse] custom sky disabled (draw failed)", t);
			broken = true;
			return false;
		}
	}

	private static void draw(LevelRenderState levelState, SkyRenderState sky, Matrix4fc modelViewMatrix) {
		// The vertex buffer is rebuilt if the device closed it, for example on a device reset.
		if (box == null || box.isClosed()) box = buildBox();
		// The ring buffer rotates after each draw, so the next frame does not write into a buffer
		// the GPU may still be reading.
		if (ubo == null) ubo = new MappableRingBuffer(() -> "Eclipse sky UBO", GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_MAP_WRITE, UBO_SIZE);

		/* Sun direction from vanilla's sun angle. */
		float sunX = -Mth.sin(sky.sunAngle);
		float sunY = Mth.cos(sky.sunAngle);

		// The sheet has 4 columns and 2 rows. Phase 5 maps to u = 1/4 and v = 1/2, the second cell
		// of the bottom row.
		int phase = sky.moonPhase.index(); /* 0..7 */
		float moonU = ((phase % 4)) / 4.0F;
		float moonV = ((phase / 4) % 2) / 2.0F;

		// rainBrightness goes from 1 when clear toward 0 in rain, so rain is 0 when clear.
		float rain = 1.0F - sky.rainBrightness;

		/* Game time and thunder come from the bound frame data reader. */
		SkyExtra extra = EclipseSkyboxes.frameData(levelState);
		// Mapped with write-only access, no read. The fields must follow the std140 order declared
		// for EclipseSkyParams in the shader.
		try (GpuBuffer.MappedView view = RenderSystem.getDevice().createCommandEncoder()
				.mapBuffer(ubo.currentBuffer(), false, true)) {
			Std140Builder.intoBuffer(view.data())
			        .putVec4(sunX, sunY, 0.0F, extra.gameTimeFraction())
			        .putVec4(sky.starBrightness, rain, extra.thunder(), 0.0F)
			        .putVec4(moonU, moonV, 0.0F, 0.0F);
		}

		// Scales the unit box so it spans ±16 around the camera; the translation comes from the
		// incoming model-view.
		MODEL_VIEW.set(modelViewMatrix).scale(SKY_RADIUS);
		GpuBufferSlice dynamicTransforms = RenderSystem.getDynamicUniforms()
		        .writeTransform(MODEL_VIEW, WHITE, NO_OFFSET, IDENTITY_TEX);

		AbstractTexture moon = Minecraft.getInstance().getTextureManager().getTexture(MOON);
		RenderTarget mainTarget = Minecraft.getInstance().getMainRenderTarget();

		RenderSystem.AutoStorageIndexBuffer quadIndices = RenderSystem.getSequentialBuffer(VertexFormat.Mode.QUADS);
		// 24 vertices as quads give 6 × 6 = 36 triangle indices.
		GpuBuffer indexBuffer = quadIndices.getBuffer(36); /* six quads */

		// No clear values are given, so the sky draws over the frame already in the target.
		try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
				() -> "Eclipse sky", mainTarget.getColorTextureView(), OptionalInt.empty(),
				mainTarget.getDepthTextureView(), OptionalDouble.empty())) {
			pass.setPipeline(PIPELINE);
			RenderSystem.bindDefaultUniforms(pass); /* the shared uniforms, Projection and Fog among them */
			pass.setUniform("DynamicTransforms", dynamicTransforms);
			pass.setUniform("EclipseSkyParams", ubo.currentBuffer());
			pass.bindTexture("Sampler0", moon.getTextureView(), moon.getSampler());
			pass.setVertexBuffer(0, box);
			pass.setIndexBuffer(indexBuffer, quadIndices.type());
			pass.drawIndexed(0, 0, 36, 1);
		}

		// Rotated only after the pass has taken the current buffer.
		ubo.rotate();
	}

	/* Unit cube: six position-only quads. */
	private static GpuBuffer buildBox() {
		// Exactly sized for 24 position vertices, four per face, with nothing to spare.
		try (ByteBufferBuilder builder = ByteBufferBuilder.exactlySized(24 * DefaultVertexFormat.POSITION.getVertexSize())) {
			BufferBuilder bufferBuilder = new BufferBuilder(builder, VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION);
			bufferBuilder.addVertex(1.0F, -1.0F, -1.0F);
			bufferBuilder.addVertex(1.0F, 1.0F, -1.0F);
			bufferBuilder.addVertex(1.0F, 1.0F, 1.0F);
			bufferBuilder.addVertex(1.0F, -1.0F, 1.0F);
			bufferBuilder.addVertex(-1.0F, -1.0F, -1.0F);
			bufferBuilder.addVertex(-1.0F, -1.0F, 1.0F);
			bufferBuilder.addVertex(-1.0F, 1.0F, 1.0F);
			bufferBuilder.addVertex(-1.0F, 1.0F, -1.0F);
			bufferBuilder.addVertex(-1.0F, 1.0F, -1.0F);
			bufferBuilder.addVertex(-1.0F, 1.0F, 1.0F);
			bufferBuilder.addVertex(1.0F, 1.0F, 1.0F);
			bufferBuilder.addVertex(1.0F, 1.0F, -1.0F);
			bufferBuilder.addVertex(-1.0F, -1.0F, -1.0F);
			bufferBuilder.addVertex(1.0F, -1.0F, -1.0F);
			bufferBuilder.addVertex(1.0F, -1.0F, 1.0F);
			bufferBuilder.addVertex(-1.0F, -1.0F, 1.0F);
			bufferBuilder.addVertex(-1.0F, -1.0F, 1.0F);
			bufferBuilder.addVertex(1.0F, -1.0F, 1.0F);
			bufferBuilder.addVertex(1.0F, 1.0F, 1.0F);
			bufferBuilder.addVertex(-1.0F, 1.0F, 1.0F);
			bufferBuilder.addVertex(-1.0F, -1.0F, -1.0F);
			bufferBuilder.addVertex(-1.0F, 1.0F, -1.0F);
			bufferBuilder.addVertex(1.0F, 1.0F, -1.0F);
			bufferBuilder.addVertex(1.0F, -1.0F, -1.0F);
			try (MeshData mesh = bufferBuilder.buildOrThrow()) {
				return RenderSystem.getDevice().createBuffer(() -> "Eclipse sky dome",
						GpuBuffer.USAGE_VERTEX, mesh.vertexBuffer());
			}
		}
	}
}
