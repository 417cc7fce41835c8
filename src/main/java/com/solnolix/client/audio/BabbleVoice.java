package com.solnolix.client.audio;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Her voice when no one speaks aloud: a short burst of note-block tones, one for every two
 * letters of her line (between 3 and 20), queued and played over a few ticks so it reads as
 * speech rather than a flash. Fully local and instant.
 */
public final class BabbleVoice {

    /**
     * Touched only on the game thread; speak hops there first, so no locking is needed.
     */
    private static final Deque<Float> QUEUE = new ArrayDeque<>();
    private static final Random RND = new Random();
    private static SoundEvent sound =
            SoundEvents.NOTE_BLOCK_FLUTE.value();
    private static float volume = 0.5f;
    private static int cooldown = 0;

    private BabbleVoice() { }

    /** Queue her line as a burst of tones with a pitch contour and jitter; the register shifts
     *  by tier (high flute when warm, deep bass from tier 2). Runs on the game thread. */
    public static void speak(String text, int tier) {
        Minecraft mc = Minecraft.getInstance();
        if (!mc.isSameThread()) {
            mc.execute(() -> speak(text, tier));
            return;
        }
        // A new line replaces any burst still playing rather than appending to it.
        QUEUE.clear();
        // One blip per two letters, so a longer line gets a longer burst, capped at 20.
        String lettersOnly = text.replaceAll("\\s+", "");
        // Whitespace is not counted: 9 letters give 4 blips, a 2-letter line still gets 3, and 50
        // letters are capped at 20.
        int blips = Math.max(3, Math.min(20, lettersOnly.length() / 2));
        // Broken dolls sound deeper; warm ones chirp lightly.
        sound = (tier >= 2 ? SoundEvents.NOTE_BLOCK_BASS : SoundEvents.NOTE_BLOCK_FLUTE).value();
        volume = tier >= 2 ? 0.6f : 0.45f;
        float base = tier >= 2 ? 0.65f : (tier == 1 ? 1.1f : 1.5f);
        float spread = tier >= 2 ? 0.14f : 0.32f;
        for (int i = 0; i < blips; i++) {
            // Word-like variation: a gentle contour along the line plus per-blip jitter,
            // ending a touch lower (like settling on a word), never a flat repeated note.
            float contour = (float) Math.sin((double) i / Math.max(1, blips) * Math.PI);
            float pitch = base + contour * spread * 0.5f + (RND.nextFloat() - 0.5f) * spread;
            // The last blip drops 10% before clamping.
            if (i == blips - 1) pitch *= 0.9f;
            QUEUE.add(clampPitch(pitch));
        }
        // Reset so the first tone of the new line plays on the next tick.
        cooldown = 0;
    }

    /** Play one queued tone every few ticks. Call each client tick. */
    public static void tick() {
        if (QUEUE.isEmpty()) return;
        // A cooldown of 2 means one tone every third tick; 20 blips take about 3 s.
        if (cooldown > 0) { cooldown--; return; }
        Float pitch = QUEUE.poll();
        Minecraft mc = Minecraft.getInstance();
        if (pitch != null && mc.player != null && mc.level != null) {
            mc.level.playLocalSound(mc.player.getX(), mc.player.getY(), mc.player.getZ(),
                    sound, SoundSource.NEUTRAL, volume, pitch, false);
        }
        cooldown = 2;
    }

    private static float clampPitch(float p) {
        // Tones stay within the 0.5 to 2.0 range that note-block pitch allows.
        return Math.max(0.5f, Math.min(2.0f, p));
    }
}
