// Stand-in for Minecraft's pack: an id, its display title, where its files are on the classpath and where it sits in the list.
package net.minecraft.server.packs.repository;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public record Pack(String id, Identifier location, Component title, PackSource source, boolean required,
                   Position defaultPosition) {
    public enum Position {
        TOP,
        BOTTOM
    }
}
