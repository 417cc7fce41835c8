// Stand-in for Minecraft's GUI draw-state collector: knows the GUI size; drawing is a no-op, but the text drawn
// is kept, so the launcher can show what a screen says.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphicsExtractor {
    private final int guiWidth;
    private final int guiHeight;
    private final java.util.List<String> texts = new java.util.ArrayList<>();

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public void nextStratum() {
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight, int color) {
    }

    public void text(Font font, String text, int x, int y, int color) {
        texts.add(text);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        texts.add(text.getString());
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        texts.add(text.text());
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        texts.add(text.getString());
    }

    /** The text drawn so far, in order. */
    public java.util.List<String> texts() {
        return texts;
    }
}
