// Stand-in for the game's special item model renderer types: a type id names the renderer's codec.
package net.minecraft.client.renderer.special;

import com.mojang.serialization.MapCodec;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public final class SpecialModelRenderers {
    public static final Map<Identifier, MapCodec<? extends SpecialModelRenderer.Unbaked>> ID_MAPPER = new HashMap<>();

    private SpecialModelRenderers() {
    }
}
