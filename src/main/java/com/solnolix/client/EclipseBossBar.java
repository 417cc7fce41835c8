package com.solnolix.client;

import com.solnolix.core.EclipseConstants;
import com.solnolix.util.EclipseLog;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

/**
 * BONE &amp; BLOOD: draws boss bars with a bone background, a blood fill,
 * an animated drip under the fill's edge and a short flash whenever the
 * progress drops. Only the look changes; the bar's data comes straight
 * from the vanilla boss event.
 *
 * Callers fall back to vanilla bars whenever a method returns false: the
 * textures are missing from the loaded packs, or a draw threw, after which
 * this layer stands down for the rest of the session.
 */
public final class EclipseBossBar {
	private static final Identifier BAR_BACKGROUND =
			EclipseConstants.id("textures/gui/bossbar/bone_background.png");
	private static final Identifier BAR_PROGRESS =
			EclipseConstants.id("textures/gui/bossbar/blood_progress.png");
	private static final Identifier BAR_DRIP =
			EclipseConstants.id("textures/gui/bossbar/blood_drip.png");

	/** Metrics identical to vanilla's bar. */
	private static final int BAR_WIDTH = 182;
	private static final int BAR_HEIGHT = 5;
	private static final int DRIP_W = 3, DRIP_H = 5, DRIP_FRAMES = 2;
	private static final long DRIP_FRAME_MS = 600L;
	private static final long FLASH_MS = 150L; // flash length after a progress drop

	/** Bone-coloured name text. */
	private static final int BONE_TEXT = 0xFFD0C8B6;

	/** Failure latch: once any boss-bar draw throws, the callers return
	 * to vanilla bars for the rest of the session — this layer stands down. */
	private static boolean dead = false;
	/** Whether all three textures are present; re-probed every few seconds
	 * so the layer comes back on its own once a pack provides them again. */
	private static boolean texturesPresent = false;
	private static long nextTextureProbeMs = 0L;
	/**
	 * Per-frame stack cursor for {@link #drawBarAt}: a different graphics
	 * object means a new frame, which restarts the cursor at the caller's y.
	 */
	private static WeakReference<GuiGraphicsExtractor> frameGraphics = new WeakReference<>(null);
	private static int nextY;
	private static boolean firstBarOfFrame;

	private EclipseBossBar() {}

	/**
	 * Draws one boss bar of the current frame. The first call of a frame
	 * starts at {@code y}; each later call goes {@code increment} lower.
	 *
	 * @return false when the caller should draw the vanilla bar instead
	 */
	public static boolean drawBarAt(GuiGraphicsExtractor graphics, int x, int y, int increment, LerpingBossEvent boss) {
		if (dead) return false;
		try {
			// Missing textures return false without latching dead, so the layer can come back when
			// the probe next succeeds.
			if (!texturesReady()) return false; // pack lost the set: vanilla this frame
			// The graphics object doubles as the frame marker; a weak reference keeps a finished
			// frame's object from being held past its use.
			if (frameGraphics.get() != graphics) {
				frameGraphics = new WeakReference<>(graphics);
				nextY = y;
				firstBarOfFrame = true;
			}
			// Bars starting at or below a third of the screen height are
			// dropped; the first bar of a frame is always drawn.
			if (firstBarOfFrame || nextY < graphics.guiHeight() / 3) {
				drawBar(graphics, x, nextY, boss);
				nextY += increment;
				firstBarOfFrame = false;
			}
			return true;
		} catch (Exception e) {
			standDown(e);
			return false;
		}
	}

	/**
	 * Draws the whole stack of boss bars from the top of the screen,
	 * stopping once a bar would start at or below a third of its height.
	 *
	 * @return false when the caller should draw the vanilla bars instead
	 */
	public static boolean drawStack(GuiGraphicsExtractor graphics, Iterable<LerpingBossEvent> events) {
		if (dead) return false;
		Iterator<LerpingBossEvent> it = events.iterator();
		if (!it.hasNext()) return true; // nothing to draw, nothing can have gone wrong
		if (!texturesReady()) return false; // pack lost the set: vanilla this frame
		boolean drewSomething = false;
		try {
			graphics.nextStratum();
			// 91 is half of BAR_WIDTH, which centres the bar.
			int x = graphics.guiWidth() / 2 - 91;
			int y = 12;
			final int spacing = 10 + Minecraft.getInstance().font.lineHeight;
			do {
				drawBar(graphics, x, y, it.next());
				drewSomething = true;
				y += spacing;
			} while (it.hasNext() && y < graphics.guiHeight() / 3);
			return true;
		} catch (Exception e) {
			standDown(e);
			// True when bars were already drawn, so the caller does not draw vanilla bars on top
			// of them for this frame.
			return drewSomething; // whatever already drew stays drawn
		}
	}

	private static void standDown(Exception e) {
		dead = true;
		EclipseLog.error("[{}] BONE & BLOOD boss bar failed to draw; standing down to vanilla bars for this session.",
				EclipseConstants.NAME, e);
	}

	private static void drawBar(GuiGraphicsExtractor graphics, int x, int y, LerpingBossEvent boss) {
		long now = Util.getMillis();
		float progress = Mth.clamp(boss.getProgress(), 0f, 1f);
		Memory memory = MEMORIES.computeIfAbsent(boss.getId(), u -> new Memory(progress));
		// The tolerance ignores float jitter, and a flash still running is not restarted, so a
		// steady drain gives separate flashes rather than one that never ends.
		if (progress < memory.lastProgress - 1.0E-4f && now >= memory.flashUntil) memory.flashUntil = now + FLASH_MS;
		memory.lastProgress = progress;
		memory.lastSeen = now;
		pruneMemories(now);
		float flash = memory.flashUntil > now ? (memory.flashUntil - now) / (float) FLASH_MS : 0f;
		int fillTint = flashTint(flash);

		graphics.blit(RenderPipelines.GUI_TEXTURED, BAR_BACKGROUND, x, y, 0f, 0f, BAR_WIDTH, BAR_HEIGHT, BAR_WIDTH, BAR_HEIGHT, 0xFFFFFFFF);

		// Whole pixels of fill, for example progress 0.5 gives 91.
		int width = Mth.lerpDiscrete(progress, 0, BAR_WIDTH);
		if (width > 0) {
			graphics.blit(RenderPipelines.GUI_TEXTURED, BAR_PROGRESS, x, y, 0f, 0f, width, BAR_HEIGHT, BAR_WIDTH, BAR_HEIGHT, fillTint);
		}
		// The partial pixel past the whole-pixel fill gets its own column,
		// drawn at an alpha matching the fractional remainder.
		if (progress > 0f && width < BAR_WIDTH) {
			// The fractional part of progress*181, for example 0.5 gives 90.5, so the fraction is
			// 0.5 and alpha is 127.
			float fraction = progress * (BAR_WIDTH - 1) - Mth.floor(progress * (BAR_WIDTH - 1));
			int alpha = (int) (fraction * 255f);
			// Near-zero fractions are skipped rather than drawn as an almost invisible column.
			if (alpha > 8) {
				graphics.blit(RenderPipelines.GUI_TEXTURED, BAR_PROGRESS, x + width, y, width, 0f, 1, BAR_HEIGHT, BAR_WIDTH, BAR_HEIGHT, (alpha << 24) | (fillTint & 0xFFFFFF));
			}
		}
		if (width > 0) { // two-frame drip under the fill's leading edge
			int frame = (int) ((now / DRIP_FRAME_MS) % DRIP_FRAMES);
			// Puts the 3-pixel drip's right edge on the last filled pixel; it is clamped at 0 for
			// fills narrower than the drip.
			int dripX = x + Math.max(width - DRIP_W, 0);
			graphics.blit(RenderPipelines.GUI_TEXTURED, BAR_DRIP, dripX, y + BAR_HEIGHT, 0f, frame * DRIP_H, DRIP_W, DRIP_H, DRIP_W, DRIP_H * DRIP_FRAMES, fillTint);
		}
		graphics.centeredText(Minecraft.getInstance().font, boss.getName(), graphics.guiWidth() / 2, y - 9, BONE_TEXT);
	}

	/** Tint for the fill: white when not flashing, shifting toward red as the flash grows. */
	private static int flashTint(float flash) {
		if (flash <= 0.0F) {
			// -1 is opaque white, which leaves the texture colours untouched.
			return -1;
		}
		// At full flash, red falls to 120 and green and blue to 90.
		int r = 255 - (int) (flash * 135.0F);
		int gb = 255 - (int) (flash * 165.0F);
		return 0xff000000 | r << 16 | gb << 8 | gb;
	}

	private static final class Memory {
		float lastProgress;
		long flashUntil;
		long lastSeen;
		Memory(float progress) { lastProgress = progress; }
	}

	/** Per-bar progress memory for the flash, keyed by the boss event's id. */
	private static final Map<UUID, Memory> MEMORIES = new HashMap<>();
	private static final long MEMORY_TTL_MS = 10_000L;

	private static void pruneMemories(long now) {
		// Pruning is skipped for up to 8 bars. Past that, entries unseen for more than 10 seconds
		// are removed, which stops the map from growing.
		if (MEMORIES.size() <= 8) return;
		Iterator<Memory> it = MEMORIES.values().iterator();
		while (it.hasNext()) if (now - it.next().lastSeen > MEMORY_TTL_MS) it.remove();
	}

	/**
	 * Re-checks the three textures at most every 5s, so a pack that starts
	 * providing them again re-enables this layer without a restart.
	 */
	private static boolean texturesReady() {
		long now = Util.getMillis();
		if (now >= nextTextureProbeMs) {
			// Re-checked at most every 5 seconds, even while the textures are missing.
			nextTextureProbeMs = now + 5_000L;
			ResourceManager resources =
					Minecraft.getInstance().getResourceManager();
			texturesPresent = resources.getResource(BAR_BACKGROUND).isPresent()
					&& resources.getResource(BAR_PROGRESS).isPresent()
					&& resources.getResource(BAR_DRIP).isPresent();
		}
		return texturesPresent;
	}
}
