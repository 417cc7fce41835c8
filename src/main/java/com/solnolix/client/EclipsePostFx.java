package com.solnolix.client;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.solnolix.core.EclipseConstants;
import com.solnolix.core.VisualsConfig;
import com.solnolix.util.EclipseLog;

import java.util.OptionalDouble;
import java.util.OptionalInt;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MappableRingBuffer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector4f;
import org.lwjgl.system.MemoryStack;

/**
 * The screen horror pass: a fragment chain of bloom, directional sun streaks,
 * depth-aware ambient occlusion and god-rays, composited back into the main target
 * after the level has rendered.
 *
 * <p>Passes, in order:
 *   <ol>
 *   <li>bright     — main → bloomHi (half res)</li>
 *   <li>blurH/blurV — bloomHi → bloomA → bloomB (separable halo)</li>
 *   <li>anamorph   — bloomHi → streak (half res: directional sun streak)</li>
 *   <li>ssao       — depth → ao (full res), then a depth-aware blur ao → aoA → ao</li>
 *   <li>occlusion  — main colour + depth → occluder mask</li>
 *   <li>godray     — occlusion mask → godray</li>
 *   <li>composite  — drawn directly into the main target from a copy of the scene
 *       plus every layer above</li>
 *   </ol>
 *
 * <p>The whole feature rides the {@link VisualsConfig#colorGrade()} switch and stands
 * down while a shaderpack is active ({@link EclipseShaderCompat}).
 *
 * <p>Failure is isolated: if any pipeline cannot compile, or the chain throws, the
 * feature disables itself ({@link #failed}), logs one line, and the rest of the mod
 * keeps working. A resource reload drops every target and re-arms the chain.
 */
public final class EclipsePostFx {
  private EclipsePostFx() {}

  private static final Identifier SCREENQUAD_VSH =
      Identifier.withDefaultNamespace("core/screenquad");

  /** Uniform block holding the size of the sampled source, written twice as vec2. */
  private static final String SAMPLER_INFO = "SamplerInfo";

  // ---- pipelines ----

  static final RenderPipeline BRIGHT = RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
      .withLocation(EclipseConstants.id("pipeline/eclipse_bright"))
      .withVertexShader(SCREENQUAD_VSH)
      .withFragmentShader(EclipseConstants.id("post/eclipse_bright"))
      .withSampler("DiffuseSampler")
      .withUniform("BrightConfig", UniformType.UNIFORM_BUFFER)
      .build();

  static final RenderPipeline BLUR = RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
      .withLocation(EclipseConstants.id("pipeline/eclipse_blur"))
      .withVertexShader(SCREENQUAD_VSH)
      .withFragmentShader(EclipseConstants.id("post/eclipse_blur"))
      .withSampler("DiffuseSampler")
      .withUniform(SAMPLER_INFO, UniformType.UNIFORM_BUFFER)
      .withUniform("BlurConfig", UniformType.UNIFORM_BUFFER)
      .build();

  static final RenderPipeline ANAMORPH = RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
      .withLocation(EclipseConstants.id("pipeline/eclipse_anamorph"))
      .withVertexShader(SCREENQUAD_VSH)
      .withFragmentShader(EclipseConstants.id("post/eclipse_anamorph"))
      .withSampler("DiffuseSampler")
      .withUniform(SAMPLER_INFO, UniformType.UNIFORM_BUFFER)
      .build();

  static final RenderPipeline SSAO = RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
      .withLocation(EclipseConstants.id("pipeline/eclipse_ssao"))
      .withVertexShader(SCREENQUAD_VSH)
      .withFragmentShader(EclipseConstants.id("post/eclipse_ssao"))
      .withSampler("DepthSampler")
      .withUniform(SAMPLER_INFO, UniformType.UNIFORM_BUFFER)
      .withUniform("EclipseConfig", UniformType.UNIFORM_BUFFER)
      .build();

  static final RenderPipeline AOBLUR = RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
      .withLocation(EclipseConstants.id("pipeline/eclipse_aoblur"))
      .withVertexShader(SCREENQUAD_VSH)
      .withFragmentShader(EclipseConstants.id("post/eclipse_aoblur"))
      .withSampler("DiffuseSampler")
      .withSampler("DepthSampler")
      .withUniform(SAMPLER_INFO, UniformType.UNIFORM_BUFFER)
      .withUniform("BlurConfig", UniformType.UNIFORM_BUFFER)
      .withUniform("EclipseConfig", UniformType.UNIFORM_BUFFER)
      .build();

  static final RenderPipeline OCCLUSION = RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
      .withLocation(EclipseConstants.id("pipeline/eclipse_occlusion"))
      .withVertexShader(SCREENQUAD_VSH)
      .withFragmentShader(EclipseConstants.id("post/eclipse_occlusion"))
      .withSampler("DiffuseSampler")
      .withSampler("DepthSampler")
      .build();

  static final RenderPipeline GODRAY = RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
      .withLocation(EclipseConstants.id("pipeline/eclipse_godray"))
      .withVertexShader(SCREENQUAD_VSH)
      .withFragmentShader(EclipseConstants.id("post/eclipse_godray"))
      .withSampler("DiffuseSampler")
      .withUniform("EclipseConfig", UniformType.UNIFORM_BUFFER)
      .build();

  static final RenderPipeline COMPOSITE = RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
      .withLocation(EclipseConstants.id("pipeline/eclipse_composite"))
      .withVertexShader(SCREENQUAD_VSH)
      .withFragmentShader(EclipseConstants.id("post/eclipse_composite"))
      .withSampler("DiffuseSampler")
      .withSampler("BloomSampler")
      .withSampler("StreakSampler")
      .withSampler("GodRaySampler")
      .withSampler("AoSampler")
      .withSampler("DepthSampler")
      .withUniform(SAMPLER_INFO, UniformType.UNIFORM_BUFFER)
      .withUniform("EclipseConfig", UniformType.UNIFORM_BUFFER)
      .build();

  private static final RenderPipeline[] PIPELINES = {
      BRIGHT, BLUR, ANAMORPH, SSAO, AOBLUR, OCCLUSION, GODRAY, COMPOSITE
  };

  // ---- targets + uniform data (lazily created on first frame at a new size) ----

  private static TextureTarget sceneCopy;     // full — copy of `main` (composite source)
  private static TextureTarget bloomHi;       // half — bright result
  private static TextureTarget bloomA;        // half — blur H
  private static TextureTarget bloomB;        // half — blur V (the bloom halo)
  private static TextureTarget streak;        // half — directional sun streaks
  private static TextureTarget ao;            // full — ambient occlusion
  private static TextureTarget aoA;           // full — AO blur H
  private static TextureTarget occlusion;     // full — sun occluder mask
  private static TextureTarget godray;        // full — god-ray result

  private static GpuBuffer siFull;            // source size for full-res sources
  private static GpuBuffer siHalf;            // source size for half-res sources
  private static GpuBuffer cfgBright;
  private static GpuBuffer cfgBlurH;
  private static GpuBuffer cfgBlurV;
  /**
   * The shared EclipseConfig block, written every frame into the current slot of a
   * {@link MappableRingBuffer} that is rotated once the chain has been recorded.
   */
  private static MappableRingBuffer eclipseUbo;
  /**
   * Sixteen bytes for the vec4 plus twelve four-byte floats make 64 bytes; adding a field to
   * writeEclipseConfig means raising this, or the mapped slot overflows.
   */
  private static final int ECLIPSE_UBO_SIZE = 64; // one vec4 + twelve floats — see writeEclipseConfig
  /**
   * Starting at -1 means no real target size matches, so the first frame always builds the
   * targets.
   */
  private static int lastW = -1;
  private static int lastH = -1;
  private static boolean failed = false;

  /**
   * Dropping everything here also resets lastW/lastH, so the next frame rebuilds at the current
   * size even if the window did not change.
   */
  public static void onResourceReload() {
    dispose();
    failed = false; // a resource fix should get another chance
  }

  public static final Identifier RELOAD_LISTENER_ID = EclipseConstants.id("post_fx");

  /** Called after the level has rendered. */
  public static void renderAfterLevel(LevelRenderState state, Matrix4fc modelViewMatrix) {
    // Once failed is set, only onResourceReload clears it, so a broken pipeline costs one log line
    // rather than one per frame.
    if (failed) return;
    // Read before the early-out checks, so the horror state is still queried on frames that skip
    // the chain.
    float intensity = EclipseHorrorState.intensity();
    if (EclipseShaderCompat.shadersActive() || !VisualsConfig.colorGrade()) {
      // A shaderpack owns post-processing, or the feature is off: release the targets.
      dispose();
      return;
    }
    Minecraft mc = Minecraft.getInstance();
    try {
      // Pre-compile every pipeline so a driver that will not eat a stage FAILS here
      // (one diagnostic), not later inside the render loop.
      for (RenderPipeline p : PIPELINES) {
        // Checked every frame, before any target is touched, so a failure leaves nothing
        // half-recorded.
        if (!RenderSystem.getDevice().precompilePipeline(p).isValid()) {
          EclipseLog.error("[Eclipse] horror post-FX disabled: pipeline {} failed to compile "
              + "(the shader compiler error is above; a resource reload retries)", p.getLocation());
          dispose();
          failed = true;
          return;
        }
      }

      RenderTarget main = mc.getMainRenderTarget();
      // Bailing out here keeps failed clear, so a target that is merely not ready yet is retried
      // next frame.
      if (main == null || main.getColorTextureView() == null
          || main.getDepthTextureView() == null) return; // main target unfinished / no depth
      int w = main.width, h = main.height;
      // Only a size change rebuilds; the half-res targets follow from the new size, for example
      // 1920x1080 gives 960x540.
      if (w != lastW || h != lastH) rebuildResources(w, h);

      // One encoder for the whole chain.
      CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();

      // Must run before the first drawPass, because every pass binds the current ring slot that
      // this call fills.
      writeEclipseConfig(encoder, mc, state, modelViewMatrix, intensity);

      GpuTextureView mainColor = main.getColorTextureView();
      GpuTextureView mainDepth = main.getDepthTextureView();

      // 1. bright: main → bloomHi
      drawPass(encoder, "bright", BRIGHT, bloomHi, siHalf,
          cfgBright, null, // BrightConfig is CONSTANT per allocation (built once)
          new In("DiffuseSampler", mainColor, true));
      // 2/3. bloom blur: bloomHi → bloomA (H) → bloomB (V)
      drawPass(encoder, "blurH", BLUR, bloomA, siHalf, null, cfgBlurH,
          new In("DiffuseSampler", bloomHi.getColorTextureView(), true));
      drawPass(encoder, "blurV", BLUR, bloomB, siHalf, null, cfgBlurV,
          new In("DiffuseSampler", bloomA.getColorTextureView(), true));
      // 4. anamorphic sun streaks: bloomHi → streak
      drawPass(encoder, "anamorph", ANAMORPH, streak, siHalf, null, null,
          new In("DiffuseSampler", bloomHi.getColorTextureView(), true));
      // 5. screen-space AO from the depth target → ao
      drawPass(encoder, "ssao", SSAO, ao, siFull, null, null,
          new In("DepthSampler", mainDepth, false));
      // 5b. depth-aware separable blur, ping-pong: ao → aoA (H), aoA → ao (V)
      drawPass(encoder, "aoblurH", AOBLUR, aoA, siFull, null, cfgBlurH,
          new In("DiffuseSampler", ao.getColorTextureView(), false),
          new In("DepthSampler", mainDepth, false));
      // Writes back into ao, which is safe only because the horizontal pass has already moved ao
      // into aoA.
      drawPass(encoder, "aoblurV", AOBLUR, ao, siFull, null, cfgBlurV,
          new In("DiffuseSampler", aoA.getColorTextureView(), false),
          new In("DepthSampler", mainDepth, false));
      // 6. sun occluder mask: main → occlusion
      drawPass(encoder, "occlusion", OCCLUSION, occlusion, siFull, null, null,
          new In("DiffuseSampler", mainColor, false),
          new In("DepthSampler", mainDepth, false));
      // 7. god rays: occlusion → godray
      drawPass(encoder, "godray", GODRAY, godray, siFull, null, null,
          new In("DiffuseSampler", occlusion.getColorTextureView(), false));
      // 8. snapshot the lit scene, then composite every layer back into main itself.
      encoder.copyTextureToTexture(main.getColorTexture(), sceneCopy.getColorTexture(),
          0, 0, 0, 0, 0, w, h);
      // A null output makes drawPass draw into the main target, which is why the scene is copied
      // to sceneCopy first: main cannot be sampled while it is also the render target.
      drawPass(encoder, "composite", COMPOSITE, null, siFull, null, null,
          new In("DiffuseSampler", sceneCopy.getColorTextureView(), false),
          new In("BloomSampler", bloomB.getColorTextureView(), true),
          new In("StreakSampler", streak.getColorTextureView(), true),
          new In("GodRaySampler", godray.getColorTextureView(), false),
          new In("AoSampler", ao.getColorTextureView(), false),
          new In("DepthSampler", mainDepth, false));
      // Rotation happens only after every pass has bound the current slot; rotating earlier would
      // leave the passes reading a slot that the next write may map.
      eclipseUbo.rotate(); // next frame's first write opens on a fresh slot
    } catch (Throwable t) {
      EclipseLog.error("[Eclipse] horror post-FX disabled (load/run failed)", t);
      // Catches Throwable so that shader link errors and driver exceptions also disable the
      // feature instead of breaking the frame.
      dispose();
      failed = true;
    }
  }

  /**
   * Fills this frame's EclipseConfig block into the current UBO slot: sun direction in
   * view space, its screen position and visibility, the horror intensity, animation
   * time, night blend, and the camera projection terms for view-space AO.
   */
  private static void writeEclipseConfig(CommandEncoder encoder, Minecraft mc,
      LevelRenderState state, Matrix4fc modelViewMatrix, float intensity) {
    // 0 = clear day sky, 1 = fully dark (skyDarken ÷ 11).
    float nightBlend = Mth.clamp(mc.level != null ? mc.level.getSkyDarken() / 11.0f : 0.0f, 0.0f, 1.0f);
    // The defaults leave the sun off screen (UV -1), invisible, and pointing straight up in view
    // space, used when the sun cannot be projected.
    float sunU = -1.0f, sunV = -1.0f, sunVis = 0.0f, dx = 0.0f, dy = 1.0f, dz = 0.0f;
    float sunAngle = state.skyRenderState.sunAngle;
    // This is a sun direction in the X/Y plane from the sky angle: an angle of 0 gives (0,1,0),
    // straight overhead.
    float sunWorldX = -Mth.sin(sunAngle);
    float sunWorldY = Mth.cos(sunAngle);
    float sunWorldZ = 0.0f;
    Matrix4f view = new Matrix4f(modelViewMatrix);
    // With w = 0 the vector is a direction, so the view translation does not move it.
    Vector4f sun = new Vector4f(sunWorldX, sunWorldY, sunWorldZ, 0.0f);
    view.transform(sun);
    float length = (float) Math.sqrt(sun.x() * sun.x() + sun.y() * sun.y() + sun.z() * sun.z());
    // If the length is near zero, dx/dy/dz keep their defaults, which avoids dividing by zero.
    if (length > 1.0e-5f) { dx = sun.x() / length; dy = sun.y() / length; dz = sun.z() / length; }
    // Projection terms from the frame's own projection matrix.
    Matrix4f proj = new Matrix4f(state.cameraRenderState.projectionMatrix);
    float m11 = proj.m11(), m00 = proj.m00(), m22 = proj.m22(), m32 = proj.m32();
    // These recover perspective terms from a standard GL projection. The fallbacks are used only
    // for a degenerate matrix, and 0.577 is roughly tan(30°).
    float tanHalfFov = m11 != 0.0f ? 1.0f / m11 : 0.577f;
    float aspect = m00 != 0.0f ? m11 / m00 : 1.777f;
    // For a GL perspective matrix, near = m32/(m22-1) and far = m32/(m22+1); both come out
    // negative, hence the abs() when they are written.
    float near = Math.abs(m22 - 1.0f) > 1.0e-6f ? m32 / (m22 - 1.0f) : 0.05f;
    float far = Math.abs(m22 + 1.0f) > 1.0e-6f ? m32 / (m22 + 1.0f) : 1000.0f;
    // Projects the view-space direction, so sun now holds clip coordinates of the sun at infinity.
    proj.transform(sun);
    // A non-positive w means the sun is behind the camera, so UV and visibility stay at their
    // defaults.
    if (sun.w() > 1.0e-4f) {
      // NDC [-1,1] maps to UV [0,1]; for example an NDC x of 0 gives a U of 0.5.
      sunU = sun.x() / sun.w() * 0.5f + 0.5f;
      sunV = sun.y() / sun.w() * 0.5f + 0.5f;
      // Invisible when off screen; fades in as the sun rises above the horizon.
      boolean onScreen = sunU > -0.3f && sunU < 1.3f && sunV > -0.3f && sunV < 1.3f;
      // Full strength from sunWorldY ≥ 0.2; zero below -0.05.
      float aboveHorizon = Mth.clamp(sunWorldY * 4.0f + 0.2f, 0.0f, 1.0f);
      sunVis = (onScreen ? 1.0f : 0.0f) * aboveHorizon;
    }
    // The field order and sizes here must match the EclipseConfig block in the shaders and stay
    // within ECLIPSE_UBO_SIZE.
    try (GpuBuffer.MappedView mapped = encoder.mapBuffer(eclipseUbo.currentBuffer(), false, true)) {
      Std140Builder.intoBuffer(mapped.data())
          .putVec4(dx, dy, dz, 0.0f)              // sun dir (view space)
          .putFloat(sunU).putFloat(sunV)
          .putFloat(sunVis).putFloat(intensity)
          .putFloat(EclipseHorrorState.animTime()) // animation clock
          .putFloat(nightBlend)
          .putFloat(Math.abs(near)).putFloat(Math.abs(far))
          .putFloat(tanHalfFov).putFloat(aspect)
          .putFloat(0.15f).putFloat(0.22f);
    }
  }

  /** One sampler binding: its name, its view, and whether it is sampled bilinearly. */
  private record In(String name, GpuTextureView view, boolean bilinear) {}

  /**
   * A null out means the main target; brightConfig and blurConfig are bound only when they are
   * non-null.
   */
  private static void drawPass(CommandEncoder encoder, String label, RenderPipeline pipeline,
      TextureTarget out, GpuBuffer samplerInfo, GpuBuffer brightConfig, GpuBuffer blurConfig,
      In... inputs) {
    GpuTextureView target = out != null ? out.getColorTextureView()
        : Minecraft.getInstance().getMainRenderTarget().getColorTextureView();
    try (RenderPass pass = encoder.createRenderPass(() -> "Eclipse post: " + label, target,
        OptionalInt.empty(), null, OptionalDouble.empty())) {
      pass.setPipeline(pipeline);
      RenderSystem.bindDefaultUniforms(pass);
      pass.setUniform(SAMPLER_INFO, samplerInfo);
      // The shared config block, rotated per frame.
      pass.setUniform("EclipseConfig", eclipseUbo.currentBuffer());
      if (brightConfig != null) pass.setUniform("BrightConfig", brightConfig);
      if (blurConfig != null) pass.setUniform("BlurConfig", blurConfig);
      for (In in : inputs) {
        // Bilinear for the half-res bloom/streak inputs, nearest for the rest.
        pass.bindTexture(in.name, in.view,
            RenderSystem.getSamplerCache().getClampToEdge(
                in.bilinear ? FilterMode.LINEAR : FilterMode.NEAREST));
      }
      // Three vertices with no vertex buffer; the screenquad shader generates the positions.
      pass.draw(0, 3); // the screenquad draws a single oversized triangle
    }
  }

  private static void rebuildResources(int w, int h) {
    disposeTargets();
    // Clamped to 1 so a 1-pixel-wide window still gets valid half-res targets.
    int hw = Math.max(1, w / 2), hh = Math.max(1, h / 2);
    // Colour-only targets; depth is sampled from the main target.
    sceneCopy = new TextureTarget("Eclipse sceneCopy", w, h, false);
    bloomHi = new TextureTarget("Eclipse bloomHi", hw, hh, false);
    bloomA = new TextureTarget("Eclipse bloomA", hw, hh, false);
    bloomB = new TextureTarget("Eclipse bloomB", hw, hh, false);
    streak = new TextureTarget("Eclipse streak", hw, hh, false);
    ao = new TextureTarget("Eclipse ao", w, h, false);
    aoA = new TextureTarget("Eclipse aoA", w, h, false);
    occlusion = new TextureTarget("Eclipse occlusion", w, h, false);
    godray = new TextureTarget("Eclipse godray", w, h, false);

    try (MemoryStack stack = MemoryStack.stackPush()) {
      siFull = RenderSystem.getDevice().createBuffer(() -> "Eclipse SamplerInfo full", GpuBuffer.USAGE_UNIFORM,
          Std140Builder.onStack(stack, 16).putVec2(w, h).putVec2(w, h).get());
    }
    try (MemoryStack stack = MemoryStack.stackPush()) {
      siHalf = RenderSystem.getDevice().createBuffer(() -> "Eclipse SamplerInfo half", GpuBuffer.USAGE_UNIFORM,
          Std140Builder.onStack(stack, 16).putVec2(hw, hh).putVec2(hw, hh).get());
    }
    // Constant bright-pass parameters.
    try (MemoryStack stack = MemoryStack.stackPush()) {
      cfgBright = RenderSystem.getDevice().createBuffer(() -> "Eclipse BrightConfig", GpuBuffer.USAGE_UNIFORM,
          Std140Builder.onStack(stack, 16)
              .putFloat(0.74f).putFloat(0.3f).align(16).get());
    }
    try (MemoryStack stack = MemoryStack.stackPush()) {
      cfgBlurH = RenderSystem.getDevice().createBuffer(() -> "Eclipse BlurConfig H", GpuBuffer.USAGE_UNIFORM,
          Std140Builder.onStack(stack, 16).putVec2(1.0f, 0.0f).align(16).get());
    }
    try (MemoryStack stack = MemoryStack.stackPush()) {
      cfgBlurV = RenderSystem.getDevice().createBuffer(() -> "Eclipse BlurConfig V", GpuBuffer.USAGE_UNIFORM,
          Std140Builder.onStack(stack, 16).putVec2(0.0f, 1.0f).align(16).get());
    }
    // Shared config ring for the post stages; usage UNIFORM | MAP_WRITE.
    if (eclipseUbo == null) {
      eclipseUbo = new MappableRingBuffer(() -> "Eclipse post config", GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_MAP_WRITE, ECLIPSE_UBO_SIZE);
    }
    lastW = w;
    lastH = h;
  }

  /** Drops every target + buffer; the config UBO outlives resolution changes. */
  private static void disposeTargets() {
    for (TextureTarget t : new TextureTarget[]{sceneCopy, bloomHi, bloomA, bloomB, streak, ao, aoA,
        occlusion, godray}) {
      if (t != null) {
        // Best effort: a failing destroy must not take the frame with it.
        try {
          // Each destroy is guarded on its own so that one failure does not leak the remaining
          // targets.
          t.destroyBuffers();
        } catch (Throwable ignored) {
        }
      }
    }
    sceneCopy = bloomHi = bloomA = bloomB = streak = ao = aoA = occlusion = godray = null;
    for (GpuBuffer b : new GpuBuffer[]{siFull, siHalf, cfgBright, cfgBlurH, cfgBlurV}) {
      if (b != null) {
        try {
          b.close();
        } catch (Throwable ignored) {
        }
      }
    }
    siFull = siHalf = cfgBright = cfgBlurH = cfgBlurV = null;
    lastW = lastH = -1;
  }

  /**
   * This is the full teardown, including the ring; it runs on reload, on failure, and whenever the
   * feature is switched off.
   */
  private static void dispose() {
    disposeTargets();
    if (eclipseUbo != null) {
      try {
        eclipseUbo.close();
      } catch (Throwable ignored) {
      }
      eclipseUbo = null;
    }
  }
}
