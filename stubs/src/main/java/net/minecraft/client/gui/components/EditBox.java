// Stand-in for Minecraft's text field: holds its text and a cursor, takes typed characters, Backspace, Delete and cursor keys.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * Keeps only text and a cursor: unlike the game's text field, there is no selection, clipboard,
 * word jumps or change responder, and drawing shows only the text, with no border, background,
 * cursor or scrolling.
 */
public class EditBox extends AbstractWidget {
    private static final int KEY_BACKSPACE = 259;
    private static final int KEY_DELETE = 261;
    private static final int KEY_RIGHT = 262;
    private static final int KEY_LEFT = 263;
    private static final int KEY_HOME = 268;
    private static final int KEY_END = 269;

    private final Font font;
    private String value = "";
    private int cursor;
    private int maxLength = 32;
    private boolean bordered = true;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value);
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    private boolean canConsumeInput() {
        return visible && active && isFocused();
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!canConsumeInput()) return false;
        int c = event.codepoint();
        if (c < 32 || c == 127 || c == 0xA7) return false;
        String typed = Character.toString(c);
        if (value.length() + typed.length() > maxLength) return true;
        value = value.substring(0, cursor) + typed + value.substring(cursor);
        cursor += typed.length();
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!canConsumeInput()) return false;
        switch (event.key()) {
            case KEY_BACKSPACE -> {
                if (cursor > 0) {
                    int from = value.offsetByCodePoints(cursor, -1);
                    value = value.substring(0, from) + value.substring(cursor);
                    cursor = from;
                }
            }
            case KEY_DELETE -> {
                if (cursor < value.length()) {
                    value = value.substring(0, cursor) + value.substring(value.offsetByCodePoints(cursor, 1));
                }
            }
            case KEY_LEFT -> cursor = cursor > 0 ? value.offsetByCodePoints(cursor, -1) : 0;
            case KEY_RIGHT -> cursor = cursor < value.length() ? value.offsetByCodePoints(cursor, 1) : cursor;
            case KEY_HOME -> cursor = 0;
            case KEY_END -> cursor = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        int textX = bordered ? x + 4 : x;
        int textY = bordered ? y + (height - 8) / 2 : y;
        if (value.isEmpty() && hint != null && !isFocused()) {
            graphics.text(font, hint.getString(), textX, textY, 0xFF707070);
        } else {
            graphics.text(font, value, textX, textY, 0xFFE0E0E0);
        }
    }
}
