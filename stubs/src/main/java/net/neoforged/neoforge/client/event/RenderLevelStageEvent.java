// Stand-in for NeoForge's level render stage events (after the level is drawn).
package net.neoforged.neoforge.client.event;

import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.neoforged.bus.api.Event;
import org.joml.Matrix4fc;

public abstract class RenderLevelStageEvent extends Event {
    private final LevelRenderState levelRenderState;
    private final Matrix4fc modelViewMatrix;

    protected RenderLevelStageEvent(LevelRenderState levelRenderState, Matrix4fc modelViewMatrix) {
        this.levelRenderState = levelRenderState;
        this.modelViewMatrix = modelViewMatrix;
    }

    public LevelRenderState getLevelRenderState() {
        return levelRenderState;
    }

    public Matrix4fc getModelViewMatrix() {
        return modelViewMatrix;
    }

    public static class AfterLevel extends RenderLevelStageEvent {
        public AfterLevel(LevelRenderState levelRenderState, Matrix4fc modelViewMatrix) {
            super(levelRenderState, modelViewMatrix);
        }
    }
}
