// Stand-in for Minecraft's widget: a labelled box on a screen that can be hidden, made inactive and focused.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements Renderable, GuiEventListener {
    public boolean visible = true;
    public boolean active = true;
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    private final Component message;
    private boolean focused;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public Component getMessage() {
        return message;
    }

    @Override
    public boolean canTakeFocus() {
        return visible && active;
    }

    @Override
    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean isFocused() {
        return focused;
    }
}
