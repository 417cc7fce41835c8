// Stand-in for Minecraft's world clock.
package net.minecraft.world.clock;

import net.minecraft.resources.Identifier;

public record WorldClock(Identifier id) {
    public static final WorldClock OVERWORLD = new WorldClock(Identifier.withDefaultNamespace("overworld"));
}
