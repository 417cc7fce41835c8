package com.solnolix.notebook.client;

import com.solnolix.core.EclipseConstants;
import com.solnolix.notebook.NotebookState;
import com.solnolix.registry.EclipseDataComponents;

import java.util.List;
import java.util.Objects;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

/**
 * The notebook page screen, shown when the player opens a notebook item.
 *
 * <p>The handwriting degrades with the stored stage, using per-line displacement:
 *
 * <ul>
 *   <li>attachment / dependence: lines wander by a pixel.</li>
 *   <li>confusion / obsession: wider jitter, a faded ghost copy of each line and
 *       alternate lines set one pixel lower.</li>
 *   <li>any other stage: a steady hand, no displacement.</li>
 * </ul>
 *
 * The jitter is a pure function of (tier, line number), so the page does not flicker
 * between frames. The screen only reads the notebook state and writes nothing back.
 */
public class NotebookScreen extends Screen {

    /** Parchment palette for the panel frame and ink. */
    private static final int PAGE_SHADOW = 0xFF201B12;
    private static final int PAGE_FILL = 0xFFEDE4CE;
    private static final int PAGE_INNER = 0xFFF3ECD9;
    private static final int PAGE_EDGE = 0xFF7A6A4C;
    private static final int INK = 0xFF2B2620;
    private static final int INK_FADED = 0xFF7A6E58;
    private static final int TITLE_INK = 0xFF43331F;

    // Page size and text padding.
    private static final int PAGE_W = 226;
    private static final int PAGE_H = 188;
    private static final int PAD = 16;
    private static final Identifier PAGE_TEX = EclipseConstants.id("textures/gui/notebook_page.png");

    private final NotebookState state;
    private int pageIndex = 0;

    private Button prev;
    private Button next;

    public NotebookScreen(final ItemStack notebook) {
        super(Component.translatable("notebook.solnolix.ui.title"));
        final CompoundTag tag = notebook.get(EclipseDataComponents.NOTEBOOK_STATE.get());
        // A notebook without the component opens as an empty state, which renders the empty-page
        // message and never indexes pages().
        this.state = tag != null ? NotebookState.fromTag(tag) : NotebookState.empty();
    }

    private int left() {
        return (this.width - PAGE_W) / 2;
    }

    private int top() {
        return (this.height - PAGE_H) / 2;
    }

    @Override
    protected void init() {
        // The buttons sit 6 px below the page; left() and top() are recomputed here, so they
        // follow the new layout after every resize.
        final int buttonY = top() + PAGE_H + 6;
        this.prev = Button.builder(Component.literal("\u2039"), b -> turn(-1)).bounds(left(), buttonY, 22, 20).build();
        this.next = Button.builder(Component.literal("\u203A"), b -> turn(1))
                .bounds(left() + PAGE_W - 22, buttonY, 22, 20).build();
        addRenderableWidget(this.prev);
        addRenderableWidget(this.next);
        updateNavButtons();
    }

    private void turn(final int delta) {
        // An empty page list gives max 0, so the index stays at 0 and never goes negative.
        final int max = Math.max(0, this.state.pages().size() - 1);
        // Clamped to [0, max], so extra presses at either end leave the page where it is.
        this.pageIndex = Math.max(0, Math.min(max, this.pageIndex + delta));
        updateNavButtons();
    }

    private void updateNavButtons() {
        final boolean multi = this.state.pages().size() > 1;
        this.prev.visible = multi;
        this.next.visible = multi;
        this.prev.active = this.pageIndex > 0;
        // The bounds match the clamp in turn; with one page both buttons are hidden, and with none
        // both are inactive.
        this.next.active = this.pageIndex < this.state.pages().size() - 1;
    }

    /** No blur behind the notebook. */
    @Override
    protected void extractBlurredBackground(final GuiGraphicsExtractor graphics) {
        // Intentionally empty.
    }

    @Override
    public void extractBackground(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
                                  final float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);

        final int x = left();
        final int y = top();
        graphics.fill(x - 1, y - 1, x + PAGE_W + 1, y + PAGE_H + 1, PAGE_EDGE);
        graphics.fill(x, y, x + PAGE_W, y + PAGE_H, PAGE_FILL);
        // The texture is drawn from a 256x256 sheet at the origin, covering exactly the PAGE_W x
        // PAGE_H page over the plain fill.
        graphics.blit(RenderPipelines.GUI_TEXTURED, PAGE_TEX, x, y, 0f, 0f, PAGE_W, PAGE_H, 256, 256);
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
                                   final float partialTick) {
        final int x = left();
        final int y = top();

        // renderPage reads pages().get(pageIndex), so it is only called when there is something to
        // show.
        if (this.state.isEmpty()) {
            final Component empty = Component.translatable("notebook.solnolix.ui.empty");
            graphics.centeredText(this.font, empty, x + PAGE_W / 2, y + PAGE_H / 2 - 4, INK_FADED);
        } else {
            renderPage(graphics, x, y);
        }

        // The superclass call comes after the page text, so widgets draw on top of it.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    // ---- the decay ---------------------------------------------------------

    /** 0 = steady hand, 1 = dropping, 2 = illegible. */
    private int handTier() {
        return switch (this.state.stageKey()) {
            case "attachment", "dependence" -> 1;
            case "confusion", "obsession" -> 2;
            default -> 0;
        };
    }

    /**
     * Deterministic horizontal displacement for one line — a pure function of the line
     * number and tier, so the text stays steady between frames.
     */
    private int jitterX(final int lineNo, final int tier) {
        if (tier == 0) return 0;
        // For tier 1 the span is 3 and results run -1..1; for tier 2 the span is 5 and results run
        // -2..2.
        final int span = 2 * tier + 1; // ±tier px
        // For example lineNo 1, tier 1: (37 + 13) % 3 = 2, minus 1 gives +1. Line numbers are
        // never negative here, so the remainder stays in [0, span).
        return ((lineNo * 37 + 13) % span) - tier;
    }

    private void renderPage(final GuiGraphicsExtractor graphics, final int x, final int y) {
        final int tier = handTier();
        // Ink tints by tier; tier 0 keeps the palette ink.
        final int ink = tier == 0 ? INK : tier == 1 ? 0xFF463D30 : 0xFF56515C;
        final int titleInk = tier == 2 ? 0xFF4A4550 : TITLE_INK;

        final NotebookState.Page page = this.state.pages().get(this.pageIndex);
        final int textX = x + PAD;
        final int textW = PAGE_W - PAD * 2;
        int cursorY = y + PAD;

        final Component title = Component.translatable(page.titleKey());
        // The title always uses line number 0, the same offset as the first body line.
        graphics.text(this.font, title, textX + jitterX(0, tier), cursorY, titleInk, false);
        cursorY += this.font.lineHeight + 6;

        int lineNo = 0;
        for (final String bodyKey : page.bodyKeys()) {
            final List<FormattedCharSequence> lines = this.font.split(Component.translatable(bodyKey),
                    textW - tier * 2);
            for (final FormattedCharSequence line : lines) {
                // The break leaves only the inner loop; later paragraphs still test each line and
                // are skipped the same way, so overflow text is silently clipped.
                if (cursorY > y + PAGE_H - PAD - this.font.lineHeight) {
                    break; // stop at the bottom margin
                }
                // lineNo runs across paragraphs, so the jitter pattern does not restart with each
                // body key.
                final int jx = jitterX(lineNo, tier);
                final int jy = tier >= 2 && lineNo % 2 == 1 ? 1 : 0; // odd lines sit one pixel lower
                // Tier 2: a faded ghost copy offset beside the real ink.
                if (tier >= 2) {
                    graphics.text(this.font, line, textX + jx + 1, cursorY + jy,
                            0x33000000 | (ink & 0xFFFFFF), false);
                }
                graphics.text(this.font, line, textX + jx, cursorY + jy, ink, false);
                // Tier 2 adds one extra pixel per line to make room for the one-pixel drop on odd
                // lines.
                cursorY += this.font.lineHeight + 1 + (tier >= 2 ? 1 : 0);
                lineNo++;
            }
            cursorY += 4; // gap between paragraphs
        }

        if (this.state.pages().size() > 1) {
            final Component counter = Component.translatable("notebook.solnolix.ui.page",
                    this.pageIndex + 1, this.state.pages().size());
            // The page counter sits inside the bottom padding, below the clipping limit used for
            // body text.
            graphics.centeredText(this.font, counter, x + PAGE_W / 2, y + PAGE_H - PAD + 2, INK_FADED);
        }
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        if (event.key() == GLFW.GLFW_KEY_LEFT) {
            turn(-1);
            return true;
        }
        if (event.key() == GLFW.GLFW_KEY_RIGHT) {
            turn(1);
            return true;
        }
        // Other keys, including closing the screen, go to the default handling.
        return super.keyPressed(event);
    }
}
