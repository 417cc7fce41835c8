// Stand-in for Minecraft's component patch: a stack's changes over its item's default components.
package net.minecraft.core.component;

import java.util.Map;
import java.util.Optional;

/** A present value is set, an empty Optional is removed. */
public record DataComponentPatch(Map<DataComponentType<?>, Optional<?>> changes) {
}
