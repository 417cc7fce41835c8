// Stand-in for Fabric API's level extraction context: the level being drawn, the frame timing and the frame's render state.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.LevelRenderState;

public record LevelExtractionContext(ClientLevel level, DeltaTracker deltaTracker, LevelRenderState levelState) {
}
