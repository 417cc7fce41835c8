package com.solnolix.client;

import com.solnolix.ai.VoiceConversation;
import com.solnolix.doll.ledger.Ledger;
import com.solnolix.entity.doll.DollEntity;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Typed talk: a small input strip at the bottom left of the screen. What you type is sent
 * to her like a spoken line.
 */
public final class WriteToHerScreen extends Screen {

    /** Set by {@link #openSoon()}; consumed on the next client tick. */
    private static volatile boolean pendingOpen = false;

    /** Requests the screen to open on the next client tick instead of right away. */
    public static synchronized void openSoon() {
        // Only raises a flag, so it can be called from any thread; the screen itself is opened on
        // the client tick.
        pendingOpen = true;
    }

    /** VoiceInputHandler reads (and clears) the pending flag on its client tick. */
    public static synchronized boolean consumePendingOpen() {
        // Reads and clears the flag, so one request opens the screen at most once.
        boolean pending = pendingOpen;
        pendingOpen = false;
        return pending;
    }

    private EditBox input;

    private static final int BOX_WIDTH = 220;
    private static final int BOX_HEIGHT = 16;
    private static final int MARGIN = 4;

    public WriteToHerScreen() {
        super(Component.translatable("screen.solnolix.write.title"));
    }

    @Override
    protected void init() {
        // On windows narrower than 228 the strip shrinks to keep a 4 pixel margin on each side.
        int stripWidth = Math.min(BOX_WIDTH, this.width - MARGIN * 2);
        // Small input strip pinned at the bottom-left of the game — no dimming backdrop,
        // the world stays fully visible.
        this.input = new EditBox(this.font, MARGIN + 2, this.height - BOX_HEIGHT - MARGIN + 2,
                stripWidth - 4, BOX_HEIGHT - 4, Component.translatable("screen.solnolix.write.title"));
        // Caps typed lines at 200 characters.
        this.input.setMaxLength(200);
        this.input.setBordered(false);
        this.input.setHint(Component.translatable("screen.solnolix.write.hint"));
        addRenderableWidget(this.input);
        setInitialFocus(this.input);
    }

    /** No background blur, no dimming — the game keeps rendering behind this window. */
    @Override
    protected void extractBlurredBackground(GuiGraphicsExtractor graphics) {
        // intentionally empty: a talk window must never dim or hide the world
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // One small translucent panel just behind the input — the rest of the screen is clear.
        int stripWidth = Math.min(BOX_WIDTH, this.width - MARGIN * 2);
        // Uses the same width and offsets as the input in init, so the panel sits exactly behind
        // the text field.
        graphics.fill(MARGIN, this.height - BOX_HEIGHT - MARGIN,
                MARGIN + stripWidth, this.height - MARGIN, 0x80000000);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Just a small label above the input strip — no centered dialog, no backdrop.
        graphics.text(this.font, this.title.getString(),
                MARGIN + 2, this.height - BOX_HEIGHT - MARGIN - 10, 0xFFAAAAAA);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // GLFW key codes for ENTER and keypad ENTER; any other key goes to the text box.
        if (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER) {
            submit();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean isPauseScreen() {
        // Not a pause screen, so the world keeps running while she is being written to.
        return false;
    }

    private void submit() {
        String text = input.getValue().trim();
        // The screen closes even for empty input, so ENTER on a blank field simply dismisses it.
        onClose();
        if (text.isEmpty()) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        DollEntity doll = nearestDoll(mc);
        // Checked again on submit, because the doll may have left while the text was being typed.
        if (doll == null && !VoiceInputHandler.carryingDoll(mc)
                && !ClientRelationshipState.awayOnErrand()) {
            mc.player.sendOverlayMessage(Component.literal(
                    "She is not here right now. She finds you when she is ready."));
            return;
        }
        // A broken doll drops the text silently, as with the talk key.
        if (doll != null && doll.getDistortionTier() >= 3) return;

        int stage = ClientRelationshipState.stageOrdinal();
        // Same tier and volume rules as spoken input, so typed and spoken lines sound alike.
        int tier = doll != null ? doll.getDistortionTier()
                : Math.min(ClientRelationshipState.tier(), 2);
        double dist = doll != null ? Math.sqrt(doll.distanceToSqr(mc.player)) : 0.0;
        // Example: 6 blocks away gives 70 - 30 = 40.
        int volume = (int) Math.max(12, Math.min(70, 70 - dist * 5));
        VoiceConversation.processText(text, stage, tier, volume, Ledger.capture());
    }

    private static DollEntity nearestDoll(Minecraft mc) {
        List<DollEntity> dolls = mc.level.getEntitiesOfClass(DollEntity.class,
                mc.player.getBoundingBox().inflate(24));
        DollEntity best = null;
        double bestSqr = Double.MAX_VALUE;
        for (DollEntity d : dolls) {
            if (d.isApparition()) continue;
            double sqr = d.distanceToSqr(mc.player);
            if (sqr < bestSqr) {
                bestSqr = sqr;
                best = d;
            }
        }
        return best;
    }
}
