package com.solnolix.mixin.client;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.solnolix.client.EclipseSkybox;
import com.solnolix.client.EclipseSkyboxes;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SkyRenderer;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.state.level.SkyRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Injects a custom sky into vanilla's sky pass. When the frame has an
 * {@link EclipseSkybox} and it renders, vanilla's own sky is skipped.
 */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererMixin {

    /**
     * The target is the synthetic lambda vanilla builds for the sky pass, so the descriptor must
     * match its parameter list exactly or the injection fails.
     */
    @Inject(
            method = "lambda$addSkyPass$0(Lcom/mojang/blaze3d/buffers/GpuBufferSlice;Lnet/minecraft/client/renderer/state/level/SkyRenderState;Lnet/minecraft/client/renderer/SkyRenderer;)V",
            at = @At("HEAD"),
            cancellable = true
    )
    private static void solnolix$customSky(GpuBufferSlice skyFog, SkyRenderState skyRenderState,
                                                 SkyRenderer skyRenderer, CallbackInfo ci) {
        // Reads the extracted render state, not the live level.
        LevelRenderState levelRenderState = Minecraft.getInstance().gameRenderer.getGameRenderState().levelRenderState;
        // The skybox comes from per-frame data tied to the render state, so a frame without
        // extracted eclipse data falls through to vanilla.
        EclipseSkybox skybox = EclipseSkyboxes.frameData(levelRenderState).skybox();
        if (skybox == null) {
            return; // no custom sky this frame — vanilla's own sky, untouched: cancel nothing
        }

        // The camera's view rotation matrix orients the sky cube.
        if (skybox.renderSky(levelRenderState, skyRenderState,
                levelRenderState.cameraRenderState.viewRotationMatrix, () -> RenderSystem.setShaderFog(skyFog))) {
            // Cancelling only when renderSky returns true lets a skybox decline a frame and still
            // leave vanilla's sky drawn.
            ci.cancel(); // replaced — vanilla must not paint its sky pass too
        }
    }
}
