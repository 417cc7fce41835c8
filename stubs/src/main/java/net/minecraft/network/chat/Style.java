// Stand-in for Minecraft's text style: colour, bold, underline, and what clicking or hovering does.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(ChatFormatting color, boolean bold, boolean underlined, ClickEvent clickEvent, HoverEvent hoverEvent) {
    public static final Style EMPTY = new Style(null, false, false, null, null);

    public Style withColor(ChatFormatting color) {
        return new Style(color, bold, underlined, clickEvent, hoverEvent);
    }

    public Style withBold(Boolean bold) {
        // A null bold becomes false here; the game's Style keeps null, so the parent's bold is
        // inherited.
        return new Style(color, bold != null && bold, underlined, clickEvent, hoverEvent);
    }

    public Style withUnderlined(Boolean underlined) {
        return new Style(color, bold, underlined != null && underlined, clickEvent, hoverEvent);
    }

    public Style withClickEvent(ClickEvent clickEvent) {
        return new Style(color, bold, underlined, clickEvent, hoverEvent);
    }

    public Style withHoverEvent(HoverEvent hoverEvent) {
        return new Style(color, bold, underlined, clickEvent, hoverEvent);
    }
}
