// Stand-in for the game's texture manager: one texture object per id, made on first request.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();

    public AbstractTexture getTexture(Identifier id) {
        // Never loads an image: every id gets a blank 1 by 1 texture.
        return textures.computeIfAbsent(id, i -> new AbstractTexture(i.toString()));
    }
}
