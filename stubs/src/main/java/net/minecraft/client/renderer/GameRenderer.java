// Stand-in for the game's renderer: holds the extracted render state of the frame.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.state.GameRenderState;

public class GameRenderer {
    private final GameRenderState gameRenderState = new GameRenderState();

    public GameRenderState getGameRenderState() {
        return gameRenderState;
    }
}
