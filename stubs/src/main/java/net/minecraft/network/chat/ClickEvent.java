// Stand-in for Minecraft's text click actions.
package net.minecraft.network.chat;

import java.net.URI;

/**
 * Holds three of Minecraft's click actions; the others are absent.
 */
public sealed interface ClickEvent {
    record RunCommand(String command) implements ClickEvent {
    }

    record OpenFile(String path) implements ClickEvent {
    }

    record OpenUrl(URI uri) implements ClickEvent {
    }
}
