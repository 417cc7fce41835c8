// Stand-in for Minecraft's client translations: the same lang files as translatable text; an unknown key stays as it is.
package net.minecraft.client.resources.language;

import net.minecraft.network.chat.Component;

public final class I18n {
    private I18n() {
    }

    public static String get(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }
}
