package com.solnolix.world;

import com.solnolix.core.EclipseConfig;
import com.solnolix.entity.mind.EmotionalState;
import com.solnolix.persistence.EclipseSavedData;
import com.solnolix.relationship.RelationshipStage;
import com.solnolix.util.EclipseLog;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * The feeling of someone knowing you are home.
 * <p>
 * Once the relationship has reached recognition, a small presence cue fires
 * at a random interval per player. The cue's sound and strength follow the
 * emotional state for the player's relationship stage.
 */
public final class PresenceDirector {

    /**
     * When the next cue may fire, per player, in game time. Not saved.
     */
    private final Map<UUID, Long> nextCueTick = new HashMap<>();

    /**
     * Called from the player tick handler.
     */
    public void onPlayerTick(ServerPlayer player) {
        if (!EclipseConfig.presenceEnabled()) return;

        // Only the player's current level is checked, so the 40-tick gate follows that level's
        // game time.
        ServerLevel level = player.level();

        // Gate: only every 40 ticks.
        if (level.getGameTime() % 40 != 0) return;

        // Too new. Presence is something learned over time, not offered at
        // birth.
        RelationshipStage stage = EclipseSavedData.get(player).state(player).relationship().stage();
        // Relies on the stage enum declaration order: every stage declared after RECOGNITION
        // passes this gate.
        if (stage.ordinal() < RelationshipStage.RECOGNITION.ordinal()) return;

        long now = level.getGameTime();

        // The first check only schedules; later checks fire once the scheduled
        // tick has passed.
        Long next = nextCueTick.get(player.getUUID());
        // A player seen for the first time, or again after logout, waits a full interval before
        // any cue.
        if (next == null) {
            schedule(player.getUUID(), now, player.getRandom());
            return;
        }
        if (now < next) return;

        // Reschedule before emitting so the next cue is measured from this firing, not from the
        // scheduled tick.
        schedule(player.getUUID(), now, player.getRandom());
        emitCue(player, level, stage);
    }

    /**
     * Drops the schedule so a returning player starts with a fresh interval.
     */
    public void onLogout(ServerPlayer player) {
        nextCueTick.remove(player.getUUID());
    }

    private void schedule(UUID id, long now, RandomSource rnd) {
        int min = EclipseConfig.presenceMinIntervalTicks();
        // A configured max at or below min is raised to min + 1, so nextInt always gets a positive
        // bound and the interval is exactly min.
        int max = Math.max(min + 1, EclipseConfig.presenceMaxIntervalTicks());
        // Next cue falls in [now + min, now + max). Example: min 1200, max 2400 at tick 40000
        // gives a tick from 41200 to 43599.
        nextCueTick.put(id, now + min + rnd.nextInt(max - min));
    }

    // ---- the cues ---------------------------------------------------------

    /**
     * Picks a spot a few blocks from the player and a sound for the current
     * emotional state; confused or unstable states also shed ash around the
     * player. The sound plays at that spot.
     */
    private static void emitCue(ServerPlayer player, ServerLevel level, RelationshipStage stage) {
        RandomSource rnd = player.getRandom();

        // Pick a bearing, then a distance of 4 to 9 blocks.
        double angle = rnd.nextDouble() * Math.PI * 2.0;
        double dist = 4.0 + rnd.nextDouble() * 5.0;

        double x = player.getX() + Math.cos(angle) * dist;
        double z = player.getZ() + Math.sin(angle) * dist;
        // Height ranges from half a block below the feet to one and a half above.
        double y = player.getY() + (rnd.nextDouble() * 2.0 - 0.5);

        EmotionalState emotion = EmotionalState.forStage(stage);

        // Sound, volume and pitch follow the emotional state. Deliberately low.
        SoundEvent sound;
        // Defaults apply to any emotion not listed below, which plays a wool step at 0.2 volume
        // and normal pitch.
        float volume = 0.2f;
        float pitch = 1.0f;
        switch (emotion) {
            case FAMILIAR, ATTACHED -> { sound = SoundEvents.WOOL_STEP; volume = 0.22f; }
            case CURIOUS, INTERESTED -> { sound = SoundEvents.BOOK_PAGE_TURN; volume = 0.3f; }
            case DEPENDENT -> { sound = SoundEvents.CHEST_CLOSE; volume = 0.15f; pitch = 0.9f; }
            // Only these two states produce a visible effect: ash spread about 1.6 blocks sideways
            // and 1 block vertically around head height.
            case CONFUSED, UNSTABLE -> {
                sound = SoundEvents.WOODEN_TRAPDOOR_CLOSE; volume = 0.2f; pitch = 0.7f;
                // Unstable presence also leaves a handful of ash around the
                // player.
                level.sendParticles(ParticleTypes.ASH, player.getX(), player.getY() + 1.2, player.getZ(),
                        14, 1.6, 1.0, 1.6, 0.01);
            }
            default -> sound = SoundEvents.WOOL_STEP;
        }

        level.playSound(null, x, y, z, sound, SoundSource.AMBIENT, volume, pitch);
        EclipseLog.mind("{}: presence cue ({})", player.getName().getString(),
                emotion.name().toLowerCase(Locale.ROOT));
    }

    /** Test hook: emits a cue immediately. */
    public static void triggerNow(ServerPlayer player) {
        // Bypasses the config switch, the stage gate and the schedule, and leaves the next
        // scheduled tick unchanged.
        emitCue(player, player.level(),
                EclipseSavedData.get(player).state(player).relationship().stage());
    }
}
