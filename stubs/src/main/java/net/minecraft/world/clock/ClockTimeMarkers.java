// Stand-in for Minecraft's world clock time markers.
package net.minecraft.world.clock;

import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class ClockTimeMarkers {
    private ClockTimeMarkers() {}

    private static final ResourceKey<Registry<ClockTimeMarker>> REGISTRY =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("clock_time_marker"));

    public static final ResourceKey<ClockTimeMarker> NIGHT =
            ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("night"));

    private static final Map<ResourceKey<ClockTimeMarker>, ClockTimeMarker> MARKERS =
            Map.of(NIGHT, new ClockTimeMarker(13000));

    static ClockTimeMarker get(ResourceKey<ClockTimeMarker> key) {
        ClockTimeMarker marker = MARKERS.get(key);
        if (marker == null) throw new IllegalArgumentException("Unknown time marker " + key);
        return marker;
    }
}
