package com.solnolix.entity.doll;

import com.solnolix.world.EclipseEnding;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Keeps a player from sleeping while their own doll is nearby and at distortion tier 3 or with a
 * monster night pending, unless their ending is LOVE or RELEASE or the doll is an apparition.
 */
public final class DollSleepGuard {
    /** How far from the player her presence blocks sleep. */
    private static final double RANGE = 128.0;

    public Player.BedSleepingProblem onSleep(Player player, BlockPos bed) {
        if (player == null) {
            return null;
        }
        Level level = player.level();
        if (level.isClientSide()) {
            return null;
        }
        List<DollEntity> dolls = level.getEntitiesOfClass(
                DollEntity.class, player.getBoundingBox().inflate(RANGE));
        // Only the player's own dolls block sleep; anyone else's are ignored.
        for (DollEntity d : dolls) {
            if (!player.getUUID().equals(d.getOwnerId())) {
                continue;
            }
            // A player whose ending is already LOVE or RELEASE may sleep.
            EclipseEnding ending = d.cachedEnding();
            // Sleep is blocked only if every condition holds: an ending other than LOVE or
            // RELEASE, tier 3 or a pending monster night, and a real doll rather than an
            // apparition.
            if (ending != EclipseEnding.LOVE && ending != EclipseEnding.RELEASE
                    && (d.getDistortionTier() >= 3 || d.isMonsterPending()) && !d.isApparition()) {
                return Player.BedSleepingProblem.NOT_SAFE;
            }
        }
        return null;
    }
}
