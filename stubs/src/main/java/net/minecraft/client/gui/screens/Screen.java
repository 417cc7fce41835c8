// Stand-in for Minecraft's screen: a titled page of widgets that takes keys and typed characters; Escape closes it.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * Tracks widgets, focus and key routing only: there is no mouse handling, and Tab always moves
 * focus forward, even with Shift held, where the game's screens step backward on Shift+Tab.
 */
public abstract class Screen {
    private static final int KEY_ESCAPE = 256;
    private static final int KEY_TAB = 258;

    protected final Component title;
    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private GuiEventListener focused;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** Lays the screen out again for the given size: widgets are dropped and {@link #init()} adds them anew. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        children.clear();
        renderables.clear();
        setFocused(null);
        init();
    }

    protected void init() {
    }

    public void tick() {
    }

    public void removed() {
    }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    public List<? extends GuiEventListener> children() {
        return children;
    }

    protected void setInitialFocus(GuiEventListener listener) {
        setFocused(listener);
    }

    private void setFocused(GuiEventListener listener) {
        if (focused != null) focused.setFocused(false);
        focused = listener;
        if (listener != null) listener.setFocused(true);
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public boolean isPauseScreen() {
        return true;
    }

    public void onClose() {
        minecraft.setScreen(null);
    }

    /** Escape closes, the focused widget takes the key, Tab moves the focus on. */
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == KEY_ESCAPE && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        if (focused != null && focused.keyPressed(event)) return true;
        if (event.key() == KEY_TAB) {
            focusNext();
            return true;
        }
        return false;
    }

    public boolean keyReleased(KeyEvent event) {
        return focused != null && focused.keyReleased(event);
    }

    public boolean charTyped(CharacterEvent event) {
        return focused != null && focused.charTyped(event);
    }

    private void focusNext() {
        int start = children.indexOf(focused);
        for (int i = 1; i <= children.size(); i++) {
            GuiEventListener next = children.get(Math.floorMod(start + i, children.size()));
            if (next.canTakeFocus()) {
                setFocused(next);
                return;
            }
        }
    }

    /**
     * Empty here, where the game blurs what lies behind the screen.
     */
    protected void extractBlurredBackground(GuiGraphicsExtractor graphics) {
    }

    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractBlurredBackground(graphics);
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : renderables) {
            renderable.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
    }
}
