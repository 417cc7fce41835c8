// Stand-in for the game's special item model renderer, its unbaked form and its baking context.
package net.minecraft.client.renderer.special;

import com.mojang.serialization.MapCodec;

import net.minecraft.client.model.geom.EntityModelSet;

public interface SpecialModelRenderer<T> {
    interface Unbaked {
        MapCodec<? extends Unbaked> type();

        SpecialModelRenderer<?> bake(BakingContext context);
    }

    record BakingContext(EntityModelSet entityModelSet) {
    }
}
