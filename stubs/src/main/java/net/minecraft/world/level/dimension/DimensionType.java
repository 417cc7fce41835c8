// Stand-in for Minecraft's dimension type.
package net.minecraft.world.level.dimension;

import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.world.clock.WorldClock;

public record DimensionType(boolean hasCeiling, Optional<Holder<WorldClock>> defaultClock) {
}
