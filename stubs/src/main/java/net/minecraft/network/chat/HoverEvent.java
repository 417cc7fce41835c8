// Stand-in for Minecraft's text hover actions.
package net.minecraft.network.chat;

public sealed interface HoverEvent {
    record ShowText(Component value) implements HoverEvent {
    }
}
