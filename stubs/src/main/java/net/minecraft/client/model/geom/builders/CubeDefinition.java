// Stand-in for the game's box definition: texture offset, origin, size and inflation.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.ModelPart;

record CubeDefinition(int texU, int texV, float originX, float originY, float originZ,
                      float width, float height, float depth, CubeDeformation deformation) {
    ModelPart.Cube bake() {
        // Texture offsets are ignored; only the inflated box is kept.
        float g = deformation.grow();
        return new ModelPart.Cube(originX - g, originY - g, originZ - g,
                originX + width + g, originY + height + g, originZ + depth + g);
    }
}
