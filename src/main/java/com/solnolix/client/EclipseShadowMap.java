package com.solnolix.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.solnolix.SolnoLix;

import java.util.ArrayDeque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Mth;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Cheap pseudo-cast sun shadows for the terrain render types: the shaders compare a pixel's height against a
 * top-down heightfield sampled toward the sun.
 *
 * <p>The heightfield is a 512×512 block window around the player, kept as a streaming cache. Each column's
 * motion-blocking height is encoded into a NativeImage texel; a columns-per-tick budget fills only the strips
 * that enter the window when the player crosses a 16-block boundary (a full rebuild on first lock or a large move).
 * The image is uploaded to a {@link DynamicTexture} only after something was written.
 *
 * <p>Every entry point is guarded, reloads register with {@code RegisterClientReloadListeners}, and any
 * throwable disables shadows for the session.
 */
@OnlyIn(Dist.CLIENT)
public final class EclipseShadowMap {

    private static final int SIZE = 512;
    private static final int MASK = SIZE - 1;
    private static final int HALF = SIZE / 2;       // 256
    private static final int RECENTRE = 16;         // keep centre on a 16-block (chunk) boundary
    private static final int COLUMNS_PER_TICK = 48; // budget of column re-fills per client tick

    /** Heightfield Y encoded as (y - MIN_Y_BASE) at 1-block resolution. */
    private static final int MIN_Y_BASE = -128;

    /**
     * Must match the sampler slot the terrain shaders read the heightfield from.
     */
    private static final int TEXTURE_UNIT = 3;

    private static NativeImage image;
    private static DynamicTexture texture;
    private static boolean failed, uploadPending;
    /** True once the queued fills under the current window have all landed; gates enabling the shadows. */
    private static boolean primed;
    private static ClientLevel boundLevel;
    /** Window centre block X/Z, snapped to a 16-block boundary. */
    private static int centreX, centreZ;
    private static boolean centred;
    /** Queued column-fill jobs: {type 0 = X-fixed (fill the row-of-columns at x=pos, z over window), 1 = Z-fixed, pos}. */
    private static final ArrayDeque<int[]> JOBS = new ArrayDeque<>();

    public static void onRegisterReload(RegisterClientReloadListenersEvent event) {
        // A resource reload drops GPU state and clears failed, giving shadows another chance after
        // an error.
        event.registerReloadListener((ResourceManagerReloadListener) rm -> { dispose(); failed = false; });
    }

    /** Drop the cached texture + reset the state machine so nothing stale lingers. */
    public static void reset() { dispose(); }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || failed) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;

        // Without a level or player there is nothing to sample. Dropping the binding makes the
        // next level start with a full rebuild.
        if (level == null || mc.player == null) {    // logged out / between levels: reset the window state
            boundLevel = null; primed = false; centred = false; JOBS.clear();
            return;
        }
        try {
            if (image == null) {
                // Clearing every pixel makes unfilled slots read as 0, the same encoding as an
                // unloaded column.
                image = new NativeImage(NativeImage.Format.RGBA, SIZE, SIZE, true);
                for (int y = 0; y < SIZE; y++) {
                    for (int x = 0; x < SIZE; x++) {
                        image.setPixelRGBA(x, y, 0);
                    }
                }
                uploadPending = true;
            }
            // A new level invalidates every cached height, so clearing centred forces a full
            // rebuild on the next retarget.
            if (level != boundLevel) { boundLevel = level; primed = false; centred = false; JOBS.clear(); }

            // Advance the window centre on a 16-block boundary; only the newly-exposed strips are queued so the
            // image scrolls with the player rather than being rebuilt from scratch.
            retarget(mc.player.getBlockX(), mc.player.getBlockZ());

            // Refill a budgeted number of columns this tick.
            int budget = COLUMNS_PER_TICK;
            // At most COLUMNS_PER_TICK jobs run per tick, and each writes 512 texels.
            while (budget-- > 0 && !JOBS.isEmpty()) {
                int[] j = JOBS.poll();
                if (j[0] == 0) fillColumnX(level, j[1]); else fillRowZ(level, j[1]);
                uploadPending = true;
            }
            // Shadows stay off until every queued fill, including a full rebuild, has landed. A
            // rebuild of 512 columns at 48 per tick takes 11 ticks.
            if (JOBS.isEmpty()) primed = true;
        } catch (Throwable t) {
            fail(t);
        }
    }

    /**
     * Move the window to the player's 16-block-snapped position. First lock or a move of a full window or more
     * queues a full rebuild; a normal crossing queues only the entering strips.
     */
    private static void retarget(int px, int pz) {
        int nx = Math.floorDiv(px, RECENTRE) * RECENTRE;
        int nz = Math.floorDiv(pz, RECENTRE) * RECENTRE;
        if (centred && nx == centreX && nz == centreZ) return;

        int dx = nx - centreX, dz = nz - centreZ;
        // A jump of SIZE or more leaves no overlap with the old window, so scrolling would refill
        // every slot anyway. A rebuild also clears the stale jobs.
        boolean rebuild = !centred || Math.abs(dx) >= SIZE || Math.abs(dz) >= SIZE;
        centreX = nx; centreZ = nz; centred = true;

        if (rebuild) {
            primed = false;
            JOBS.clear();
            for (int i = 0; i < SIZE; i++) JOBS.add(new int[]{0, centreX - HALF + i});
            return;
        }
        // Entering strips: moving +x exposes centreX+HALF-1-i; -x exposes centreX-HALF+i. Same for z on a Z-fixed row.
        for (int i = 0; i < Math.abs(dx); i++) {
            // Counting back from the far edge fills exactly |dx| new columns. A move of 16 toward
            // +x fills centreX+240 through centreX+255.
            int wx = dx > 0 ? centreX + HALF - 1 - i : centreX - HALF + i;
            JOBS.add(new int[]{0, wx});
        }
        for (int i = 0; i < Math.abs(dz); i++) {
            int wz = dz > 0 ? centreZ + HALF - 1 - i : centreZ - HALF + i;
            JOBS.add(new int[]{1, wz});
        }
    }

    /** Fill the full window-Z column at absolute X = {@code absX} (slot X fixed at absX & MASK). Caches the chunk per 16-z block. */
    private static void fillColumnX(ClientLevel level, int absX) {
        // A job queued before a later recentre can now lie outside the window. Writing it would
        // clobber the slot that belongs to the new in-window column.
        if (absX < centreX - HALF || absX >= centreX + HALF) return;   // strip no longer inside the window
        // Slots wrap by absolute coordinate, so a column keeps its texel as the window scrolls.
        // Only the strip that enters overwrites the slot of the strip that left, and this depends
        // on SIZE being a power of two.
        int tx = absX & MASK;
        int cx = absX >> 4;
        LevelChunk ch = null;
        int lastCz = Integer.MIN_VALUE;
        for (int z = centreZ - HALF; z < centreZ + HALF; z++) {
            int cz = z >> 4;
            // getChunkNow does not load chunks, so a null result encodes as 0. A later fill of
            // that strip only happens when the window moves over it again.
            if (cz != lastCz) { ch = level.getChunkSource().getChunkNow(cx, cz); lastCz = cz; }
            image.setPixelRGBA(tx, z & MASK, encode(ch, absX, z));
        }
    }

    /** Fill the full window-X row at absolute Z = {@code absZ} (slot Z fixed at absZ & MASK). Caches the chunk per 16-x block. */
    private static void fillRowZ(ClientLevel level, int absZ) {
        if (absZ < centreZ - HALF || absZ >= centreZ + HALF) return;
        int tz = absZ & MASK;
        int cz = absZ >> 4;
        LevelChunk ch = null;
        int lastCx = Integer.MIN_VALUE;
        for (int x = centreX - HALF; x < centreX + HALF; x++) {
            int cx = x >> 4;
            if (cx != lastCx) { ch = level.getChunkSource().getChunkNow(cx, cz); lastCx = cx; }
            image.setPixelRGBA(x & MASK, tz, encode(ch, x, absZ));
        }
    }

    /** Top motion-blocking block +1 at (x,z), offset by MIN_Y_BASE; 0 for unloaded. High bits and low byte packed under 0xFFFF0000. */
    private static int encode(LevelChunk chunk, int x, int z) {
        if (chunk == null) return 0;
        int top = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) + 1;
        // The range 0..1023 covers absolute Y from -128 to 895. Anything below clamps to 0, which
        // reads the same as an unloaded column.
        int q = Mth.clamp(top - MIN_Y_BASE, 0, 1023);
        // Packs q into red (low 8 bits) and green (bits 8–9), with blue and alpha at 0xFF. For
        // example, top 64 gives q = 192, so the texel is 0xFFFF00C0, and top 300 gives q = 428, so
        // the texel is 0xFFFF01AC.
        return 0xFFFF0000 | ((q >> 8) << 8) | (q & 0xFF);
    }

    @SubscribeEvent
    public void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;

        // Camera X/Z wrapped into [0,512) to line up with the wrapped texture slots.
        double angle = level.getTimeOfDay(event.getPartialTick()) * Math.PI * 2.0;
        // Sun direction lies in the X/Y plane, and the Z component is always 0.
        float sunX = (float) -Math.sin(angle);
        float sunY = (float) Math.cos(angle);
        Vec3 cam = event.getCamera().getPosition();
        // Floor-based modulo stays in [0,512) for negative coordinates too. For example, cam.x =
        // -10 gives 502.
        float offX = (float) (cam.x - Math.floor(cam.x / SIZE) * SIZE);
        float offZ = (float) (cam.z - Math.floor(cam.z / SIZE) * SIZE);
        float on = 0f;
        if (!failed) {
            try {
                if (texture == null && image != null) {
                    // The texture takes the image over, which is why dispose closes only one of
                    // the two.
                    texture = new DynamicTexture(image);
                    texture.setFilter(false, false);   // NEAREST, no mipmaps: heights must not be blended
                    uploadPending = true;
                }
                if (texture != null) {
                    // Upload runs on the render thread and only after tick-side writes or texture
                    // creation, so idle frames skip the transfer.
                    if (uploadPending) { texture.upload(); uploadPending = false; }
                    RenderSystem.setShaderTexture(TEXTURE_UNIT, texture.getId());
                    // Dimensions without skylight have no sun, so the uniforms are pushed with
                    // shadows off.
                    on = (primed && level.dimensionType().hasSkyLight()) ? 1f : 0f;
                }
            } catch (Throwable t) {
                fail(t);
                on = 0f;
            }
        }
        // Uniforms are pushed even when disabled, so the shaders always read a defined
        // EclipseShadowOn value of 0 rather than keeping a stale 1.
        push(GameRenderer.getRendertypeSolidShader(), sunX, sunY, offX, offZ, (float) cam.y, on);
        push(GameRenderer.getRendertypeCutoutShader(), sunX, sunY, offX, offZ, (float) cam.y, on);
        push(GameRenderer.getRendertypeCutoutMippedShader(), sunX, sunY, offX, offZ, (float) cam.y, on);
        push(GameRenderer.getRendertypeTranslucentShader(), sunX, sunY, offX, offZ, (float) cam.y, on);
    }

    /** Push the cast-shadow uniforms to one terrain shader. */
    private static void push(ShaderInstance shader, float sx, float sy, float ox, float oz, float camY, float on) {
        if (shader == null) return;
        shader.safeGetUniform("EclipseSunDir").set(sx, sy, 0f);
        shader.safeGetUniform("EclipseShadowOffset").set(ox, oz);
        shader.safeGetUniform("EclipseCamY").set(camY);
        shader.safeGetUniform("EclipseShadowOn").set(on);
    }

    private static void fail(Throwable t) {
        // After this call, ticks and renders stop touching the map until a resource reload.
        SolnoLix.LOGGER.error("[Eclipse] cast shadows disabled (heightmap failed)", t);
        failed = true; dispose();
    }

    private static void dispose() {
        // When a texture exists it is the one that is closed, and the image on its own is closed
        // only if no texture was ever made.
        if (texture != null) { try { texture.close(); } catch (Throwable ignored) {} } else if (image != null) { try { image.close(); } catch (Throwable ignored) {} }
        texture = null; image = null; boundLevel = null; primed = false; centred = false; uploadPending = false; JOBS.clear();
    }
}
