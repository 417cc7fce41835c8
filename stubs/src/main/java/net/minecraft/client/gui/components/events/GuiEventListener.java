// Stand-in for Minecraft's GUI input listener: takes keys and typed characters, and can hold the focus.
package net.minecraft.client.gui.components.events;

import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

public interface GuiEventListener {
    default boolean keyPressed(KeyEvent event) {
        return false;
    }

    default boolean keyReleased(KeyEvent event) {
        return false;
    }

    default boolean charTyped(CharacterEvent event) {
        return false;
    }

    /** Whether this listener can take the focus now (tabbing skips those that cannot). */
    default boolean canTakeFocus() {
        return false;
    }

    void setFocused(boolean focused);

    boolean isFocused();
}
