// Stand-in for Minecraft's clock time marker: a time of the day.
package net.minecraft.world.clock;

public record ClockTimeMarker(int ticks) {
}
