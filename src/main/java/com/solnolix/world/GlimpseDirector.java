package com.solnolix.world;

import com.solnolix.entity.doll.DollEntity;
import com.solnolix.persistence.EclipseSavedData;
import com.solnolix.persistence.PlayerEclipseState;
import com.solnolix.registry.EclipseEntities;
import com.solnolix.registry.EclipseSounds;
import com.solnolix.relationship.RelationshipStage;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Glimpses of the Doll. During the dark hours, or anywhere in the Forgotten Forest,
 * a player whose Doll has manifested and whose story is far enough along may now
 * and then see an apparition of her standing out at the edge of sight, announced by
 * a sting. Never after the release or love endings.
 */
public final class GlimpseDirector {
    private static final int CHECK_INTERVAL_TICKS = 100;
    /** One-in-N chance per check. */
    private static final int CHANCE = 80;

    public void onPlayerTick(ServerPlayer player) {
        ServerLevel level = player.level();
        // Checks run once every 100 ticks, or five seconds; with a 1-in-80 chance that averages
        // one glimpse per 400 seconds of eligible time.
        if (level.getGameTime() % CHECK_INTERVAL_TICKS != 0L) return;

        // 11500-24000 is the dark half; the forest counts as dark at any hour.
        long dayTime = level.getOverworldClockTime() % 24000L;
        // Clock time 11500 to 23999 counts as night; the modulo reads the Overworld clock even
        // from other dimensions.
        boolean darkHours = dayTime >= 11500L || level.dimension().equals(EclipseDimensions.FORGOTTEN_FOREST);
        if (!darkHours) return;

        PlayerEclipseState state = EclipseSavedData.get(player).state(player);
        // Warm endings let her go; no glimpses afterwards.
        EclipseEnding ending = state.ending();
        if (ending == EclipseEnding.RELEASE || ending == EclipseEnding.LOVE) return;
        // Only once she has manifested.
        if (!state.isDollManifested()) return;
        // Relationship stage TRUST or above is required unless the own doll's agitation,
        // checked below, is high enough.
        boolean storyReady = state.relationship().stage().ordinal() >= RelationshipStage.TRUST.ordinal();
        // Any doll within 192 blocks is scanned, including other players' dolls, and can veto the
        // glimpse.
        for (DollEntity d : level.getEntitiesOfClass(DollEntity.class, player.getBoundingBox().inflate(192.0D))) {
            // Never a second glimpse on top of one.
            if (d.isApparition()) return;
            // Not while a nearby doll is at distortion tier 3 or above.
            if (d.getDistortionTier() >= 3) return;
            // A strongly agitated own doll makes the story ready early.
            if (player.getUUID().equals(d.getOwnerId())) {
                if (d.getAgitation() >= 150) storyReady = true;
            }
        }
        if (!storyReady) return;
        if (player.getRandom().nextInt(CHANCE) != 0) return;

        spawnGlimpse(player, level);
    }

    /** Spawns an apparition Doll 24-40 blocks away, off to the side of the player's view. */
    private static void spawnGlimpse(ServerPlayer player, ServerLevel level) {
        // Up to 14 random spots are tried; if every one is rejected, no glimpse happens this
        // check.
        for (int attempt = 0; attempt < 14; attempt++) {
            double angle = player.getRandom().nextDouble() * Math.PI * 2.0D;
            double distance = 24.0D + player.getRandom().nextDouble() * 16.0D;
            double x = player.getX() + Math.cos(angle) * distance;
            double z = player.getZ() + Math.sin(angle) * distance;

            // Out at the edge of sight: neither dead ahead nor beside or behind.
            Vec3 dir = new Vec3(x - player.getX(), 0.0D, z - player.getZ()).normalize();
            double dot = player.getLookAngle().dot(dir);
            // A dot product between 0.15 and 0.70 is roughly 46 to 81 degrees off the look
            // direction; the look vector may tilt up or down, which shrinks the dot.
            if (dot < 0.15D || dot > 0.70D) continue;

            BlockPos ground = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                BlockPos.containing(x, player.getY(), z));
            // Rejects ground more than 10 blocks above or below the player, such as cliff tops or
            // pits.
            if (Math.abs(ground.getY() - player.getY()) > 10.0D) continue;
            if (!level.getFluidState(ground.below()).isEmpty() || !level.getFluidState(ground).isEmpty()) continue;

            DollEntity vision = EclipseEntities.DOLL.get().create(level, EntitySpawnReason.EVENT);
            if (vision == null) return;
            vision.snapTo(x, ground.getY(), z, 0.0F, 0.0F);
            // The flag must be set before addFreshEntity so the doll joins the world as an
            // apparition from its first tick.
            vision.setApparition(true); // before spawning
            level.addFreshEntity(vision);
            level.playSound(null, x, ground.getY() + 2.0D, z, EclipseSounds.DOLL_STING.get(),
                SoundSource.HOSTILE, 3.0F, 0.85F);
            return;
        }
    }
}
