// Stand-in for Minecraft's fluids.
package net.minecraft.world.level.material;

import net.minecraft.resources.Identifier;

public final class Fluids {
    private Fluids() {}

    public static final Fluid EMPTY = new Fluid(Identifier.withDefaultNamespace("empty"));
    public static final Fluid WATER = new Fluid(Identifier.withDefaultNamespace("water"));
}
